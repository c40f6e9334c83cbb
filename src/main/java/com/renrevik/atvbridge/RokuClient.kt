package com.renrevik.atvbridge

import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a single MCP remote action to a Roku by POSTing to its External Control
 * Protocol (ECP) over the LAN: `POST http://<ip>:8060/keypress/<key>`.
 */
object RokuClient {

    /** MCP action → ECP keypress key. */
    internal val KEY_MAP = mapOf(
        "up" to "Up",
        "down" to "Down",
        "left" to "Left",
        "right" to "Right",
        "select" to "Select",
        "back" to "Back",
        "home" to "Home",
        "play_pause" to "Play",
        "rewind" to "Rev",
        "fast_forward" to "Fwd",
        "instant_replay" to "InstantReplay",
        "info" to "Info",
        "volume_up" to "VolumeUp",
        "volume_down" to "VolumeDown",
        "mute_toggle" to "VolumeMute",
    )

    // Short timeouts: a request to a host that will never answer must fail fast.
    private const val TIMEOUT_MS = 2000

    /**
     * Result of a Roku key press: the outcome [status], the resolved ECP [url]
     * (null if the action/ip was unresolvable), and the mapped ECP [key].
     */
    data class PressResult(val status: String, val url: String?, val key: String?)

    /**
     * POST the ECP keypress for MCP [action] to [hostPort] ("ip:port"). Returns
     * "ok", "unknown action", "error: no Roku IP configured", "error: roku http <code>",
     * or "error: <detail>". Thin wrapper over [pressDetailed].
     */
    fun press(hostPort: String, action: String): String = pressDetailed(hostPort, action).status

    /**
     * Like [press] but also returns the resolved ECP [PressResult.url] and the
     * mapped [PressResult.key] for logging/debugging a live Roku.
     */
    fun pressDetailed(hostPort: String, action: String): PressResult {
        // Action lookup is exact and case-sensitive, so "Up" is unknown. It runs before the IP
        // check, so an unknown action is reported even with no IP.
        val key = KEY_MAP[action] ?: return PressResult("unknown action", null, null)
        if (hostPort.isBlank()) return PressResult("error: no Roku IP configured", null, key)
        // hostPort is already a normalized "host:port"; build the ECP URL.
        val url = "http://$hostPort/keypress/$key"
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                // doOutput with a zero fixed length sends a POST with an empty body and
                // Content-Length 0, without buffering.
                doOutput = true
                setFixedLengthStreamingMode(0)
            }
            // Reading the code performs the request. Timeouts and connection failures throw here
            // into the catch.
            val code = conn.responseCode
            // A non-2xx status makes inputStream throw, which runCatching ignores. The status
            // comes only from the code.
            runCatching { conn.inputStream?.use { it.readBytes() } } // drain the response body
            val status = if (code in 200..299) "ok" else "error: roku http $code"
            PressResult(status, url, key)
        } catch (e: Throwable) {
            // With no message, the class name is used, for example "error:
            // SocketTimeoutException".
            PressResult("error: ${e.message ?: e.javaClass.simpleName}", url, key)
        } finally {
            // conn stays null if URL parsing or openConnection threw.
            conn?.disconnect()
        }
    }
}
