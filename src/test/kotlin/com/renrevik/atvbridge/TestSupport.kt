/*
 * Helpers shared by the tests: a Bridge reset, a main-looper wait and a client that talks to the
 * bridge as the watch app does.
 */
package com.renrevik.atvbridge

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Bridge is a process-wide object: start each test from a fresh one, as a new process would. */
fun restartBridge(context: Context) {
    Bridge.stopBridge()
    Bridge.disconnect()
    // Clearing the private store field makes init open it again from the context and read what was
    // saved, as a new process would.
    Bridge::class.java.getDeclaredField("store").apply { isAccessible = true }.set(Bridge, null)
    (Bridge.state as MutableStateFlow).value = UiState()
    Bridge.init(context)
}

/** Idles the main looper, as Android would run it, until [done] holds. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** What the watch app does: GET, or POST a body, to the bridge on 8080. */
fun watch(path: String = "/api/remote", body: String? = null): Pair<Int, JSONObject> {
    val c = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
    if (body != null) c.apply { requestMethod = "POST"; doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
    val code = c.responseCode
    // For status 400 and up, HttpURLConnection throws on inputStream, so the body is read from
    // errorStream; either way it must be JSON.
    return code to JSONObject((if (code < 400) c.inputStream else c.errorStream).bufferedReader().readText())
}

/**
 * Posts {"action": name} and keeps only the JSON reply, dropping the status.
 */
fun action(name: String) = watch(body = """{"action":"$name"}""").second
