/*
 * Drives a paired Apple TV over one Connection. connect runs pair-verify against the kept
 * credentials, switches the connection to session encryption and starts a remote session. It then
 * leaves a coroutine draining whatever the device sends. Each button method sends two HID requests
 * numbered by the shared transaction counter. close cancels the drain and closes the socket.
 * Button calls need a finished connect, or request throws.
 */
package dev.obtara.protocol.companion

import dev.obtara.protocol.hap.Credentials
import dev.obtara.protocol.hap.Crypto
import dev.obtara.protocol.hap.Tlv8
import dev.obtara.protocol.hap.Tlv8.check
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import java.io.Closeable
import java.io.IOException
import java.security.SecureRandom

/** A paired Apple TV: pair-verify with kept [credentials], then HID button presses over the encrypted session. */
class AppleTvRemote(
    private val address: String,
    private val port: Int,
    private val credentials: Credentials,
    private val scope: CoroutineScope,
    private val name: String,
) : Closeable {
    private var connection: Connection? = null
    private var reader: Job? = null
    private var transaction = 0

    fun connect() {
        val c = Connection.open(address, port)
        connection = c
        val secret = X25519PrivateKeyParameters(SecureRandom())
        val publicKey = secret.generatePublicKey().encoded
        // M1 carries an X25519 key made for this session only. M2 returns the device's own session
        // key and an encrypted TLV holding its id and signature.
        val m2 = c.exchange(Connection.PV_START, Tlv8.encode(Tlv8.STATE to 1, Tlv8.PUBLIC_KEY to publicKey), "_auTy" to 4).check("pair-verify M2")
        val deviceKey = m2.getValue(Tlv8.PUBLIC_KEY)
        val shared = ByteArray(32).also { secret.generateSecret(X25519PublicKeyParameters(deviceKey), it, 0) }
        val key = Crypto.hkdf(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
        val device = Tlv8.decode(Crypto.open(key, Crypto.nonce("PV-Msg02"), m2.getValue(Tlv8.ENCRYPTED_DATA)))
        val deviceId = device.getValue(Tlv8.IDENTIFIER)
        // The device must match the kept id and sign both session keys and its id with its
        // long-term key.
        if (String(deviceId) != credentials.deviceId ||
            !Crypto.verify(credentials.devicePublicKey, deviceKey + deviceId + publicKey, device.getValue(Tlv8.SIGNATURE))
        ) throw IOException("pair-verify M2: not the paired device")
        val clientId = credentials.clientId.toByteArray()
        val sub = Tlv8.encode(Tlv8.IDENTIFIER to clientId, Tlv8.SIGNATURE to Crypto.sign(credentials.secretKey, publicKey + clientId + deviceKey))
        // M3 proves the client in turn, signing its session key, its id and the device key with
        // the kept secret key.
        c.exchange(Connection.PV_NEXT, Tlv8.encode(Tlv8.STATE to 3, Tlv8.ENCRYPTED_DATA to Crypto.seal(key, Crypto.nonce("PV-Msg03"), sub))).check("pair-verify M4")
        // Every frame after this point is sealed, so this call must follow M4 and precede the
        // first request. Sending uses ClientEncrypt-main and receiving uses ServerEncrypt-main.
        c.encrypt(Crypto.hkdf(shared, "", "ClientEncrypt-main"), Crypto.hkdf(shared, "", "ServerEncrypt-main"))

        request("_systemInfo", mapOf("name" to name))
        val start = request("_sessionStart", mapOf("_srvT" to "com.apple.tvremoteservices", "_sid" to SecureRandom().nextInt(Int.MAX_VALUE)))
        // Frames are skipped until the one answering _sessionStart. On a first connect,
        // _systemInfo is transaction 1 and _sessionStart is 2, so the loop waits for _x 2. Decoded
        // integers are Long, hence the Number cast.
        while ((c.receiveOpack()["_x"] as? Number)?.toInt() != start) Unit
        // Later answers and events are read and dropped, so the device never blocks on a full socket.
        reader = scope.launch { runCatching { while (true) c.receive() } }
    }

    /**
     * Synchronized, so the returned number is the one this frame carried and frames leave in
     * counter order.
     */
    @Synchronized
    private fun request(id: String, content: Map<String, Any?>): Int {
        val c = connection ?: throw IOException("not connected")
        c.sendOpack(Connection.E_OPACK, mapOf("_i" to id, "_t" to 2, "_x" to ++transaction, "_c" to content))
        return transaction
    }

    @Synchronized
    private fun press(code: Int) {
        request("_hidC", mapOf("_hBtS" to 1, "_hidC" to code))
        request("_hidC", mapOf("_hBtS" to 2, "_hidC" to code))
    }

    fun up() = press(1)
    fun down() = press(2)
    fun left() = press(3)
    fun right() = press(4)
    fun menu() = press(5)
    fun select() = press(6)
    fun home() = press(7)
    fun volumeUp() = press(8)
    fun volumeDown() = press(9)
    fun playPause() = press(14)

    override fun close() {
        reader?.cancel()
        connection?.close()
    }
}
