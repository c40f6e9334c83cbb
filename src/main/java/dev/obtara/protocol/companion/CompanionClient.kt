/*
 * Runs HAP pair-setup with an Apple TV over a Connection. connect opens the socket, and
 * startPairing sends M1 and keeps the salt and SRP public key from M2 in a PairingSession.
 * complete turns the PIN into the M3 to M6 exchange that yields long-term Credentials.
 * startPairing needs connect first, and the session keeps writing on that same connection, which
 * close shuts.
 */
package dev.obtara.protocol.companion

import dev.obtara.protocol.hap.Credentials
import dev.obtara.protocol.hap.Crypto
import dev.obtara.protocol.hap.Srp
import dev.obtara.protocol.hap.Tlv8
import dev.obtara.protocol.hap.Tlv8.check
import kotlinx.coroutines.CoroutineScope
import org.bouncycastle.crypto.agreement.srp.SRP6Client
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import java.io.Closeable
import java.io.IOException
import java.math.BigInteger
import java.security.SecureRandom
import java.util.UUID

/** Pairs with an Apple TV by PIN (HAP pair-setup over the Companion protocol). */
class CompanionClient(private val address: String, private val port: Int, scope: CoroutineScope) : Closeable {
    private var connection: Connection? = null

    fun connect() {
        connection = Connection.open(address, port)
    }

    /** Pair-setup M1/M2: the device shows a PIN. */
    fun startPairing(name: String): PairingSession {
        val c = connection ?: throw IOException("not connected")
        // _pwTy goes into the OPACK frame beside _pd, not inside the TLV.
        val m2 = c.exchange(Connection.PS_START, Tlv8.encode(Tlv8.METHOD to 0, Tlv8.STATE to 1), "_pwTy" to 1).check("pair-setup M2")
        // Read as an unsigned big-endian number, so a first byte of 0x80 or more does not make the
        // key negative.
        return PairingSession(c, name, m2.getValue(Tlv8.SALT), BigInteger(1, m2.getValue(Tlv8.PUBLIC_KEY)))
    }

    class PairingSession internal constructor(
        private val connection: Connection,
        private val name: String,
        private val salt: ByteArray,
        private val deviceKey: BigInteger,
    ) {
        /** Pair-setup M3–M6 with the PIN the device shows; throws on a wrong PIN or a bad device answer. */
        fun complete(pin: String): Credentials {
            val srp = SRP6Client().apply { init(Srp.group, SHA512Digest(), SecureRandom()) }
            // A depends on the salt, the fixed user and the PIN, so a wrong PIN yields a proof the
            // device refuses at M4, which check turns into an IOException.
            val a = srp.generateClientCredentials(salt, Srp.USER.toByteArray(), pin.toByteArray())
            val key = Srp.sessionKey(srp.calculateSecret(deviceKey))
            val proof = Srp.clientProof(salt, a, deviceKey, key)
            val m4 = connection.exchange(Connection.PS_NEXT, Tlv8.encode(Tlv8.STATE to 3, Tlv8.PUBLIC_KEY to Srp.bytes(a), Tlv8.PROOF to proof)).check("pair-setup M4")
            // H(A | client proof | K) shows the device used the same PIN; a mismatch stops before
            // any key is sent.
            if (!m4.getValue(Tlv8.PROOF).contentEquals(Srp.deviceProof(a, proof, key))) throw IOException("pair-setup M4: device proof does not match")

            // A new Ed25519 key pair and a random UUID identify this client to the device from now
            // on, and both go into the returned Credentials.
            val secret = Ed25519PrivateKeyParameters(SecureRandom())
            val publicKey = secret.generatePublicKey().encoded
            val clientId = UUID.randomUUID().toString()
            // The signed message is an HKDF of the SRP session key followed by the client id and
            // public key.
            val signed = Crypto.hkdf(key, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info") + clientId.toByteArray() + publicKey
            val sub = Tlv8.encode(
                Tlv8.IDENTIFIER to clientId, Tlv8.PUBLIC_KEY to publicKey,
                Tlv8.SIGNATURE to Crypto.sign(secret.encoded, signed), Tlv8.NAME to Opack.encode(mapOf("name" to name)),
            )
            val encryptKey = Crypto.hkdf(key, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
            // M5 and M6 share one key but use different label nonces, PS-Msg05 going out and
            // PS-Msg06 coming back.
            val m6 = connection.exchange(Connection.PS_NEXT, Tlv8.encode(Tlv8.STATE to 5, Tlv8.ENCRYPTED_DATA to Crypto.seal(encryptKey, Crypto.nonce("PS-Msg05"), sub))).check("pair-setup M6")
            val device = Tlv8.decode(Crypto.open(encryptKey, Crypto.nonce("PS-Msg06"), m6.getValue(Tlv8.ENCRYPTED_DATA)))
            val deviceId = device.getValue(Tlv8.IDENTIFIER)
            val devicePublicKey = device.getValue(Tlv8.PUBLIC_KEY)
            val deviceSigned = Crypto.hkdf(key, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info") + deviceId + devicePublicKey
            if (!Crypto.verify(devicePublicKey, deviceSigned, device.getValue(Tlv8.SIGNATURE))) throw IOException("pair-setup M6: device signature does not verify")
            return Credentials(publicKey, secret.encoded, clientId, String(deviceId), devicePublicKey)
        }
    }

    override fun close() {
        connection?.close()
    }
}
