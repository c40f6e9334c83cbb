/*
 * Writes debug lines to stderr and renders byte arrays as capped hex text for those lines.
 */
package dev.obtara.protocol

/** Tiny stderr diagnostics, enabled with ATV_DEBUG=1. */
object Log {
    @Volatile
    var enabled: Boolean = System.getenv("ATV_DEBUG") == "1"

    /**
     * Because the message lambda is inlined and only called when enabled, the string is never
     * built while logging is off.
     */
    inline fun d(message: () -> String) {
        if (enabled) System.err.println("[atv] ${message()}")
    }

    fun hex(data: ByteArray, limit: Int = 96): String {
        // Each byte becomes two lowercase hex digits.
        val s = data.take(limit).joinToString("") { "%02x".format(it) }
        return if (data.size > limit) "$s... (${data.size} bytes)" else "$s (${data.size} bytes)"
    }
}
