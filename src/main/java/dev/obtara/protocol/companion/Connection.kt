/*
 * Carries framed messages over one socket, plain during pairing and sealed once encrypt installs
 * the session keys. send and receive do the framing and sealing, and sendOpack and receiveOpack
 * add OPACK. exchange pairs one pairing request with the next frame received. Each direction
 * counts its sealed frames from 0 and uses the count as nonce, so both ends must count every
 * frame.
 */
package dev.obtara.protocol.companion

import dev.obtara.protocol.Log
import dev.obtara.protocol.hap.Crypto
import dev.obtara.protocol.hap.Tlv8
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * One Companion TCP connection: frames of 1 type byte, a 3-byte big-endian length and the payload,
 * encrypted with ChaCha20-Poly1305 once [encrypt] has set the session keys.
 */
class Connection(private val socket: Socket) : Closeable {
    private val input = DataInputStream(socket.getInputStream().buffered())
    private val output = socket.getOutputStream()
    private var sendKey: ByteArray? = null
    private var receiveKey: ByteArray? = null
    private var sent = 0L
    private var received = 0L

    fun encrypt(send: ByteArray, receive: ByteArray) {
        sendKey = send
        receiveKey = receive
    }

    @Synchronized
    fun send(type: Int, payload: ByteArray) {
        Log.d { "send %02x %s".format(type, Log.hex(payload)) }
        val key = sendKey
        // Sealed frames add the 16-byte tag to the length: a 10-byte payload gives length 26 and
        // header bytes type, 00, 00, 1A.
        val length = payload.size + if (key == null) 0 else 16
        val header = byteArrayOf(type.toByte(), (length shr 16).toByte(), (length shr 8).toByte(), length.toByte())
        // The 4-byte header is the associated data, so any changed header byte fails the tag check
        // at the other end.
        output.write(header + if (key == null) payload else Crypto.seal(key, Crypto.nonce(sent++), payload, header))
        output.flush()
    }

    fun receive(): Pair<Int, ByteArray> {
        val header = ByteArray(4).also(input::readFully)
        // Bytes 1 to 3 form the big-endian length; the type byte is left out.
        val length = header.drop(1).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }
        val body = ByteArray(length).also(input::readFully)
        val key = receiveKey
        // received advances before open runs, so it moves on even when open throws on a bad tag.
        val payload = if (key == null) body else Crypto.open(key, Crypto.nonce(received++), body, header)
        Log.d { "recv %02x %s".format(header[0], Log.hex(payload)) }
        return header[0].toInt() to payload
    }

    fun sendOpack(type: Int, message: Map<String, Any?>) = send(type, Opack.encode(message))

    @Suppress("UNCHECKED_CAST")
    fun receiveOpack(): Map<String, Any?> =
        Opack.decode(receive().second) as? Map<String, Any?> ?: throw IOException("frame is not an OPACK dict")

    /** Sends a pairing frame {"_pd": tlv, …extra} and returns the TLV8 of the answer. */
    fun exchange(type: Int, tlv: ByteArray, vararg extra: Pair<String, Any?>): Map<Int, ByteArray> {
        sendOpack(type, mapOf("_pd" to tlv, *extra))
        // The answer is simply the next frame, and its _pd must be a byte string.
        return Tlv8.decode(receiveOpack()["_pd"] as? ByteArray ?: throw IOException("answer has no _pd"))
    }

    override fun close() = socket.close()

    companion object {
        const val PS_START = 0x03
        const val PS_NEXT = 0x04
        const val PV_START = 0x05
        const val PV_NEXT = 0x06
        const val E_OPACK = 0x08

        // Connecting gives up after 5000 ms.
        fun open(host: String, port: Int): Connection =
            Connection(Socket().apply { connect(InetSocketAddress(host, port), 5000) })
    }
}
