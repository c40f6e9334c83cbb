/*
 * Serves the watch app over raw sockets. start binds the port and launches an accept loop that
 * gives each connection its own coroutine. handle parses one request, routes it to the status or
 * dispatch callback and writes one JSON reply before the socket closes. stop closes the listening
 * socket and waits for the loop to end. Because stop clears server, a later start binds afresh.
 * Concurrent handlers share the request log, which is trimmed to the fifty newest lines.
 */
package com.renrevik.atvbridge

import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Plain HTTP/1.1 server for the watch app. POST /api/remote {"action": …} dispatches the action,
 * GET /api/remote returns the status; every request adds a line to [log], newest first.
 */
class HttpBridge(
    private val port: Int,
    private val status: () -> Map<String, Any?>,
    private val dispatch: suspend (String) -> ActionOutcome,
    private val version: String,
) {
    /** Observed by the screen, so each request shows as it arrives. */
    val log = mutableStateListOf<String>()
    private var server: ServerSocket? = null
    private var accepting: Job? = null
    private val maxLog = 50

    fun start(scope: CoroutineScope) {
        // server doubles as the running flag, so a second start while running does nothing.
        if (server != null) return
        // reuseAddress lets a restart rebind the port while connections from the previous run
        // still linger.
        val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
        server = socket
        accepting = scope.launch {
            while (true) {
                // accept throws once stop closes the socket, and that failure ends the loop.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // use closes the client however handle ends, and runCatching keeps one bad request
                // from failing the scope.
                scope.launch { client.use { runCatching { handle(it) } } }
            }
        }
    }

    fun stop() {
        runCatching { server?.close() }
        // The port stops taking connections only once the accepting thread has left accept().
        runBlocking { accepting?.join() }
        server = null
    }

    private suspend fun handle(client: Socket) {
        val input = client.getInputStream().bufferedReader()
        // A request line such as "POST /api/remote HTTP/1.1" gives method POST and target
        // /api/remote; missing parts become empty strings.
        val (method, target) = input.readLine().orEmpty().split(" ").let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
        var length = 0
        while (true) {
            val header = input.readLine() ?: break
            if (header.isEmpty()) break
            if (header.startsWith("content-length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
        }
        // Reads until length characters arrive or the stream ends, so a short body is kept as far
        // as it goes.
        val body = CharArray(length).let { var read = 0; while (read < length) { val n = input.read(it, read, length - read); if (n < 0) break; read += n }; String(it, 0, read) }
        val path = target.substringBefore('?')
        var action = ""
        val (code, reply) = when {
            path != "/api/remote" -> 404 to JSONObject(mapOf("error" to "not found"))
            // Any method other than POST on this path gets the status map plus the version.
            method != "POST" -> 200 to JSONObject(status() + ("version" to version))
            else -> {
                action = runCatching { JSONObject(body).optString("action") }.getOrDefault("")
                if (action.isBlank()) 400 to JSONObject(mapOf("error" to "missing action"))
                else dispatch(action).let { o ->
                    200 to JSONObject(mapOf("status" to o.status, "mode" to o.mode, "target" to o.target, "url" to o.url, "error" to o.error))
                }
            }
        }
        // A POST reply logs its dispatched status, e.g. "POST /api/remote up → ok". Every other
        // request logs its code, e.g. "GET /api/remote - → 200" or "POST /api/remote - → 400".
        val outcome = if (code == 200 && method == "POST") reply.getString("status") else code.toString()
        synchronized(log) {
            log.add(0, "$method $path ${action.ifBlank { "-" }} → $outcome")
            if (log.size > maxLog) log.removeRange(maxLog, log.size)
        }
        val bytes = reply.toString().toByteArray()
        val reason = mapOf(200 to "OK", 400 to "Bad Request", 404 to "Not Found").getValue(code)
        client.getOutputStream().apply {
            write("HTTP/1.1 $code $reason\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }
}
