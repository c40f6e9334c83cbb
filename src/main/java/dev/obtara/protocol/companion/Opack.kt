/*
 * Converts between Kotlin values and OPACK bytes. encode walks a value recursively through write,
 * choosing the shortest tag for each number, string or byte string. decode runs a Reader whose
 * read dispatches on the tag byte and recurses through items for collections. Reader keeps
 * strings, byte strings and sized numbers in seen as they appear, so that later back-reference
 * tags can return them. Collections of 15 or more entries use an open tag that the 0x03 marker
 * closes.
 */
package dev.obtara.protocol.companion

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * OPACK, the Companion protocol's binary encoding. Encodes null, Boolean, integers, String,
 * ByteArray, List and Map; decodes every kind, integers as Long, UUIDs as 16-byte arrays.
 */
object Opack {
    fun encode(value: Any?): ByteArray = ByteArrayOutputStream().also { write(it, value) }.toByteArray()

    private fun write(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> out.write(0x04)
            true -> out.write(0x01)
            false -> out.write(0x02)
            is Int, is Long -> {
                val n = (value as Number).toLong()
                when {
                    // Values 0 to 39 fit in the tag itself, so 5 encodes as 0x0D, while 300 takes
                    // tag 0x31 and the bytes 2C 01. Negative numbers fall through to the 8-byte
                    // form.
                    n in 0..39 -> out.write(0x08 + n.toInt())
                    n in 0..0xff -> sized(out, 0x30, n, 1)
                    n in 0..0xffff -> sized(out, 0x31, n, 2)
                    n in 0..0xffffffffL -> sized(out, 0x32, n, 4)
                    else -> sized(out, 0x33, n, 8)
                }
            }
            is String -> value.toByteArray().let { bytes ->
                if (bytes.size <= 32) out.write(0x40 + bytes.size) else lengthPrefix(out, 0x61, 0x64, bytes.size)
                out.write(bytes)
            }
            is ByteArray -> {
                // As with strings, sizes up to 32 go in the tag (0x40 or 0x70 plus the size).
                // Longer strings get 0x61, 0x62 or 0x64, and longer byte strings get 0x91, 0x92 or
                // 0x93, before a 1-, 2- or 4-byte length.
                if (value.size <= 32) out.write(0x70 + value.size) else lengthPrefix(out, 0x91, 0x93, value.size)
                out.write(value)
            }
            is List<*> -> {
                // Up to 14 items the count goes in the tag; from 15 on, 0xDF opens a list that the
                // 0x03 marker closes.
                out.write(if (value.size < 15) 0xD0 + value.size else 0xDF)
                value.forEach { write(out, it) }
                if (value.size >= 15) out.write(0x03)
            }
            is Map<*, *> -> {
                out.write(if (value.size < 15) 0xE0 + value.size else 0xEF)
                // For maps the tag counts pairs, not items.
                value.forEach { (k, v) -> write(out, k); write(out, v) }
                if (value.size >= 15) out.write(0x03)
            }
            else -> throw IllegalArgumentException("OPACK cannot encode ${value::class.java.simpleName}")
        }
    }

    private fun sized(out: ByteArrayOutputStream, tag: Int, n: Long, size: Int) {
        out.write(tag)
        for (i in 0 until size) out.write((n shr (8 * i)).toInt() and 0xff)
    }

    /** A 1- or 2-byte little-endian length after [base] or base + 1, else a 4-byte one after [tag4]. */
    private fun lengthPrefix(out: ByteArrayOutputStream, base: Int, tag4: Int, length: Int) = when {
        length <= 0xff -> sized(out, base, length.toLong(), 1)
        length <= 0xffff -> sized(out, base + 1, length.toLong(), 2)
        else -> sized(out, tag4, length.toLong(), 4)
    }

    fun decode(data: ByteArray): Any? = Reader(data).read()

    private object End

    private class Reader(val data: ByteArray) {
        var pos = 0
        /** Objects a back-reference (0xA0 + index) may point at: strings, byte strings, and sized numbers. */
        val seen = mutableListOf<Any?>()

        fun byte(): Int = if (pos < data.size) data[pos++].toInt() and 0xff else throw IOException("OPACK data ends early")

        fun number(size: Int): Long = (0 until size).fold(0L) { acc, i -> acc or (byte().toLong() shl (8 * i)) }

        fun take(n: Int): ByteArray {
            if (n < 0 || pos + n > data.size) throw IOException("OPACK data ends early")
            return data.copyOfRange(pos, pos + n).also { pos += n }
        }

        fun read(): Any? {
            val tag = byte()
            // Sized numbers at 0x30 to 0x33 read 1, 2, 4 or 8 little-endian bytes. Strings at 0x61
            // to 0x64 read a length of tag minus 0x60 bytes, and byte strings at 0x91 to 0x94 read
            // one of 1, 2, 4 or 8. 0xA0 to 0xC0 return entry tag minus 0xA0 of seen. Map keys must
            // decode as strings, or the cast throws.
            val value: Any? = when (tag) {
                0x01 -> return true
                0x02 -> return false
                0x03 -> return End
                0x04 -> return null
                // 0x05 yields its 16 bytes unchanged.
                0x05 -> take(16)
                0x06 -> Double.fromBits(number(8))
                in 0x08..0x2F -> return (tag - 8).toLong()
                in 0x30..0x33 -> number(1 shl (tag - 0x30))
                0x35 -> Float.fromBits(number(4).toInt()).toDouble()
                0x36 -> Double.fromBits(number(8))
                in 0x40..0x60 -> String(take(tag - 0x40))
                in 0x61..0x64 -> String(take(number(tag - 0x60).toInt()))
                in 0x70..0x90 -> take(tag - 0x70)
                in 0x91..0x94 -> take(number(1 shl (tag - 0x91)).toInt())
                in 0xA0..0xC0 -> return seen.getOrElse(tag - 0xA0) { throw IOException("OPACK back-reference $tag to nothing") }
                in 0xD0..0xDF -> return items(if (tag == 0xDF) -1 else tag - 0xD0)
                in 0xE0..0xEF -> return items(if (tag == 0xEF) -1 else (tag - 0xE0) * 2).chunked(2) { it[0] as String to it[1] }.toMap()
                else -> throw IOException("OPACK tag 0x%02x unknown".format(tag))
            }
            // Only values reaching this line become back-reference targets; small integers,
            // booleans, null, the end marker and collections return early.
            seen += value
            return value
        }

        /** [count] items, or items up to the 0x03 end marker when it is -1. */
        fun items(count: Int): List<Any?> {
            val list = mutableListOf<Any?>()
            while (count < 0 || list.size < count) {
                val item = read()
                // The end marker may close only an open collection; inside a sized one it is an
                // error.
                if (item === End) if (count < 0) break else throw IOException("OPACK end marker in a sized collection")
                list += item
            }
            return list
        }
    }
}
