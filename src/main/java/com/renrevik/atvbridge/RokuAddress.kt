package com.renrevik.atvbridge

/**
 * Pure, Android-free normalization of the user-typed Roku address.
 *
 * Accepted forms (all idempotent — feeding the output back in is a no-op):
 *   - `192.168.1.50`              → `192.168.1.50:8060` (default port applied)
 *   - `192.168.1.50:8060`         → unchanged
 *   - `192.168.1.50/`             → `192.168.1.50:8060`
 *   - `http://192.168.1.50:8060/` → `192.168.1.50:8060`
 *   - `http://Roku.local`         → `Roku.local:8060`
 *
 * What is rejected (returns null): blank input, or a start with no host.
 */
object RokuAddress {
    /** Roku's External Control Protocol listens here. */
    const val DEFAULT_PORT = 8060

    /**
     * Matches any URI scheme (letter, then letters, digits, '+', '.' or '-'), not only http and
     * https.
     */
    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

    /** Returns normalized `"host:port"`, or null when the input can't be parsed. */
    fun normalize(raw: String): String? = parse(raw)?.let { "${it.first}:${it.second}" }

    /** Returns `host to port`, or null when there is no usable host. */
    fun parse(raw: String): Pair<String, Int>? {
        var t = raw.trim()
        if (t.isEmpty()) return null
        // Accept and strip an http(s):// scheme so a full URL normalizes.
        t = SCHEME.replaceFirst(t, "")
        // Drop any path/query/trailing slash after the authority.
        t = t.substringBefore('/').trim()
        if (t.isEmpty()) return null
        // Only the last colon splits host from port.
        val colon = t.lastIndexOf(':')
        if (colon < 0) return t to DEFAULT_PORT             // no port
        val portStr = t.substring(colon + 1)
        // A non-numeric port keeps the whole text as host. For example, "tv:abc" gives "tv:abc"
        // with port 8060, normalized to "tv:abc:8060".
        val port = portStr.toIntOrNull() ?: return t to DEFAULT_PORT
        val host = t.substring(0, colon)
        // Reached only when a numeric port follows an empty host.
        if (host.isBlank()) return null                      // ":8060" → no host
        return host to port
    }
}
