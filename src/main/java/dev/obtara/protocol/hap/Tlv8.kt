/*
 * Encodes and decodes HAP TLV8 items and turns device error items into exceptions. encode writes
 * each pair in order and splits long values. decode rejoins them into a map keyed by type, and
 * check reads the ERROR and BACK_OFF entries of a decoded answer.
 */
package dev.obtara.protocol.hap

import java.io.ByteArrayOutputStream
import java.io.IOException

/** HAP TLV8: type, length, value; values over 255 bytes are split into pieces of the same type. */
object Tlv8 {
    const val METHOD = 0x00
    const val IDENTIFIER = 0x01
    const val SALT = 0x02
    const val PUBLIC_KEY = 0x03
    const val PROOF = 0x04
    const val ENCRYPTED_DATA = 0x05
    const val STATE = 0x06
    const val ERROR = 0x07
    const val BACK_OFF = 0x08
    const val SIGNATURE = 0x0A
    const val NAME = 0x11

    private val errors = mapOf(2 to "authentication failed", 3 to "back-off: too many failed tries", 6 to "unavailable", 7 to "busy")

    /** Values are ByteArray, String (UTF-8) or Int (one byte). */
    fun encode(vararg items: Pair<Int, Any>): ByteArray {
        val out = ByteArrayOutputStream()
        // An Int keeps only its low byte, so 300 is written as 0x2C.
        for ((type, value) in items) {
            val bytes = when (value) {
                is Int -> byteArrayOf(value.toByte())
                is String -> value.toByteArray()
                else -> value as ByteArray
            }
            var offset = 0
            // The do-while writes an empty value as one item of length 0, and a 300-byte value as
            // items of 255 and 45 bytes.
            do {
                val n = minOf(255, bytes.size - offset)
                out.write(type)
                out.write(n)
                out.write(bytes, offset, n)
                offset += n
            } while (offset < bytes.size)
        }
        return out.toByteArray()
    }

    /** Consecutive pieces of one type are joined into one value. */
    fun decode(data: ByteArray): Map<Int, ByteArray> {
        val items = linkedMapOf<Int, ByteArray>()
        var last = -1
        var i = 0
        // A single trailing byte is ignored, since it cannot hold both a type and a length.
        while (i + 2 <= data.size) {
            val type = data[i].toInt() and 0xff
            val end = i + 2 + (data[i + 1].toInt() and 0xff)
            if (end > data.size) throw IOException("TLV8 item runs past the end")
            val value = data.copyOfRange(i + 2, end)
            // Only adjacent pieces join; a type that reappears after another replaces its earlier
            // value.
            items[type] = if (type == last) items.getValue(type) + value else value
            last = type
            i = end
        }
        return items
    }

    /** Throws when the device answered [step] with an error. */
    fun Map<Int, ByteArray>.check(step: String): Map<Int, ByteArray> {
        val code = this[ERROR]?.firstOrNull()?.toInt() ?: return this
        // BACK_OFF is little-endian, so the bytes 3C 00 give 60 seconds.
        val wait = this[BACK_OFF]?.let { b -> " (retry in ${b.foldRight(0) { x, acc -> acc * 256 + (x.toInt() and 0xff) }} s)" } ?: ""
        throw IOException("$step: device error ${errors[code] ?: code}$wait")
    }
}
