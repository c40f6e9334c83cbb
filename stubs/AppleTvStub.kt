// Stand-in for an Apple TV (a device, not rebuilt here), written from the client's calls: a Companion
// server on 127.0.0.1 that advertises itself over mDNS (JmDNS), prints a fresh 4-digit PIN when pair-setup
// starts, checks it by SRP, keeps the client's public key, answers pair-verify, decrypts E_OPACK frames,
// answers every request and prints each HID button pressed. Start: see README.
package stubs

import dev.obtara.protocol.companion.Connection
import dev.obtara.protocol.companion.Opack
import dev.obtara.protocol.hap.Crypto
import dev.obtara.protocol.hap.Srp
import dev.obtara.protocol.hap.Tlv8
import org.bouncycastle.crypto.agreement.srp.SRP6Server
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import java.io.Closeable
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.thread

class AppleTvStub(port: Int = 0, private val name: String = "Stand-in Apple TV") : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    private val deviceId = UUID.randomUUID().toString()
    private val secret = Ed25519PrivateKeyParameters(SecureRandom())
    private val publicKey = secret.generatePublicKey().encoded
    private val clients = ConcurrentHashMap<String, ByteArray>()
    private val random = SecureRandom()
    private var mdns: JmDNS? = null
    private var accepting: Thread? = null
    @Volatile var pin = ""
    val buttons = CopyOnWriteArrayList<String>()

    fun start(advertise: Boolean = true): AppleTvStub {
        accepting = thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { Connection(socket).use { runCatching { Session(it).run() } } }
            }
        }
        // The model in the TXT record is always AppleTV6,2.
        val service = ServiceInfo.create("_companion-link._tcp.local.", name, port, 0, 0, mapOf("rpMRtID" to deviceId, "rpmd" to "AppleTV6,2"))
        if (advertise) mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "atv-stub-$port").apply { registerService(service) }
        return this
    }

    override fun close() {
        server.close()
        accepting?.join() // until then the closed port may still take a connection
        mdns?.close()
    }

    private inner class Session(val c: Connection) {
        lateinit var salt: ByteArray
        lateinit var srp: SRP6Server
        lateinit var b: BigInteger
        lateinit var key: ByteArray
        lateinit var clientKey: ByteArray
        lateinit var ownKey: ByteArray
        lateinit var shared: ByteArray

        fun run() {
            while (true) {
                val (type, payload) = c.receive()
                val message = Opack.decode(payload) as Map<*, *>
                if (type == Connection.E_OPACK) { request(message); continue }
                val tlv = Tlv8.decode(message["_pd"] as ByteArray)
                val answer = pairing(type, tlv.getValue(Tlv8.STATE)[0].toInt(), tlv)
                c.sendOpack(type, mapOf("_pd" to answer))
                if (type == Connection.PV_NEXT && !Tlv8.decode(answer).containsKey(Tlv8.ERROR)) {
                    c.encrypt(Crypto.hkdf(shared, "", "ServerEncrypt-main"), Crypto.hkdf(shared, "", "ClientEncrypt-main"))
                }
            }
        }

        fun pairing(type: Int, state: Int, tlv: Map<Int, ByteArray>): ByteArray = when (type to state) {
            Connection.PS_START to 1 -> {
                pin = "%04d".format(random.nextInt(10000))
                // The PIN is printed to standard output and kept in pin, whereas a real Apple TV
                // shows it on its screen.
                println("PIN $pin")
                salt = ByteArray(16).also(random::nextBytes)
                val verifier = SRP6VerifierGenerator().apply { init(Srp.group, SHA512Digest()) }
                    .generateVerifier(salt, Srp.USER.toByteArray(), pin.toByteArray())
                srp = SRP6Server().apply { init(Srp.group, verifier, SHA512Digest(), random) }
                b = srp.generateServerCredentials()
                Tlv8.encode(Tlv8.STATE to 2, Tlv8.SALT to salt, Tlv8.PUBLIC_KEY to Srp.bytes(b))
            }
            Connection.PS_NEXT to 3 -> {
                val a = BigInteger(1, tlv.getValue(Tlv8.PUBLIC_KEY))
                key = Srp.sessionKey(srp.calculateSecret(a))
                val proof = tlv.getValue(Tlv8.PROOF)
                if (!proof.contentEquals(Srp.clientProof(salt, a, b, key))) Tlv8.encode(Tlv8.STATE to 4, Tlv8.ERROR to 2)
                else Tlv8.encode(Tlv8.STATE to 4, Tlv8.PROOF to Srp.deviceProof(a, proof, key))
            }
            Connection.PS_NEXT to 5 -> {
                val encryptKey = Crypto.hkdf(key, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
                val sub = Tlv8.decode(Crypto.open(encryptKey, Crypto.nonce("PS-Msg05"), tlv.getValue(Tlv8.ENCRYPTED_DATA)))
                val id = sub.getValue(Tlv8.IDENTIFIER)
                val ltpk = sub.getValue(Tlv8.PUBLIC_KEY)
                val signed = Crypto.hkdf(key, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info") + id + ltpk
                if (!Crypto.verify(ltpk, signed, sub.getValue(Tlv8.SIGNATURE))) Tlv8.encode(Tlv8.STATE to 6, Tlv8.ERROR to 2)
                else {
                    // Pairings live only in this object's memory, so a restarted stub forgets
                    // them, unlike a real Apple TV, which keeps them across restarts.
                    clients[String(id)] = ltpk
                    println("paired with ${Opack.decode(sub.getValue(Tlv8.NAME))}")
                    val own = Crypto.hkdf(key, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info") + deviceId.toByteArray() + publicKey
                    val reply = Tlv8.encode(Tlv8.IDENTIFIER to deviceId, Tlv8.PUBLIC_KEY to publicKey, Tlv8.SIGNATURE to Crypto.sign(secret.encoded, own))
                    Tlv8.encode(Tlv8.STATE to 6, Tlv8.ENCRYPTED_DATA to Crypto.seal(encryptKey, Crypto.nonce("PS-Msg06"), reply))
                }
            }
            Connection.PV_START to 1 -> {
                clientKey = tlv.getValue(Tlv8.PUBLIC_KEY)
                val x25519 = X25519PrivateKeyParameters(random)
                ownKey = x25519.generatePublicKey().encoded
                shared = ByteArray(32).also { x25519.generateSecret(X25519PublicKeyParameters(clientKey), it, 0) }
                key = Crypto.hkdf(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
                val sub = Tlv8.encode(Tlv8.IDENTIFIER to deviceId, Tlv8.SIGNATURE to Crypto.sign(secret.encoded, ownKey + deviceId.toByteArray() + clientKey))
                Tlv8.encode(Tlv8.STATE to 2, Tlv8.PUBLIC_KEY to ownKey, Tlv8.ENCRYPTED_DATA to Crypto.seal(key, Crypto.nonce("PV-Msg02"), sub))
            }
            Connection.PV_NEXT to 3 -> {
                val sub = Tlv8.decode(Crypto.open(key, Crypto.nonce("PV-Msg03"), tlv.getValue(Tlv8.ENCRYPTED_DATA)))
                val id = sub.getValue(Tlv8.IDENTIFIER)
                val ltpk = clients[String(id)]
                if (ltpk != null && Crypto.verify(ltpk, clientKey + id + ownKey, sub.getValue(Tlv8.SIGNATURE))) Tlv8.encode(Tlv8.STATE to 4)
                else Tlv8.encode(Tlv8.STATE to 4, Tlv8.ERROR to 2)
            }
            else -> Tlv8.encode(Tlv8.STATE to state + 1, Tlv8.ERROR to 2)
        }

        fun request(message: Map<*, *>) {
            val content = message["_c"] as? Map<*, *> ?: emptyMap<String, Any>()
            if (message["_i"] == "_hidC" && content["_hBtS"] == 1L) {
                val button = BUTTONS[(content["_hidC"] as Long).toInt()] ?: "HID ${content["_hidC"]}"
                println(button)
                buttons += button
            }
            // Every request gets a reply with empty content, whereas a real Apple TV fills in
            // content for some requests, such as session start.
            if (message["_t"] == 2L) c.sendOpack(Connection.E_OPACK, mapOf("_i" to message["_i"], "_t" to 3, "_x" to message["_x"], "_c" to emptyMap<String, Any>()))
        }
    }

    companion object {
        private val BUTTONS = mapOf(1 to "Up", 2 to "Down", 3 to "Left", 4 to "Right", 5 to "Menu", 6 to "Select", 7 to "Home", 8 to "VolumeUp", 9 to "VolumeDown", 14 to "PlayPause")

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = AppleTvStub(args.getOrNull(0)?.toInt() ?: 49153, args.getOrNull(1) ?: "Stand-in Apple TV").start()
            println("Apple TV stand-in on 127.0.0.1:${stub.port}")
            Thread.currentThread().join()
        }
    }
}
