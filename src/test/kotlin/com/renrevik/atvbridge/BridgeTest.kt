/*
 * Drives Bridge end to end under Robolectric through the HTTP port it opens, against RokuStub and
 * AppleTvStub, with each test starting from a restarted bridge. The Roku test covers key
 * forwarding, error replies, status, the request log and shutdown. The Apple TV test covers PIN
 * pairing, button and mute forwarding, reconnecting and forgetting.
 */
package com.renrevik.atvbridge

import androidx.test.core.app.ApplicationProvider
import dev.obtara.protocol.discovery.AppleTvDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AppleTvStub
import stubs.RokuStub
import java.net.ConnectException

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Before
    fun fresh() = restartBridge(ApplicationProvider.getApplicationContext())

    @Test
    fun watchActionsReachTheRokuAndErrorsComeBack() {
        val roku = RokuStub()
        Bridge.setMode(DeviceMode.ROKU)
        // The Roku address is given as a full URL, yet replies report the target as host and port
        // only.
        Bridge.setRokuIp("http://127.0.0.1:${roku.port}/")
        Bridge.startBridge()
        val up = action("up")
        assertEquals(listOf("ok", "ROKU", "127.0.0.1:${roku.port}", "http://127.0.0.1:${roku.port}/keypress/Up"),
            listOf("status", "mode", "target", "url").map(up::getString))
        action("rewind")
        assertEquals(listOf("Up", "Rev"), roku.keys)
        assertEquals("unknown action", action("jump").getString("status"))
        // A body without an action gets 400 from the HTTP layer, before any dispatch.
        assertEquals(400, watch(body = "{}").first)
        assertEquals(404, watch("/other").first)
        val status = watch().second
        assertEquals(listOf(true, "ROKU", "1.1 (2)", 8080), listOf("connected", "mode", "version", "port").map(status::get))
        // The status request just made is the newest log line, and GET lines show - for the
        // action.
        assertEquals("GET /api/remote - → 200", Bridge.requestLog.first())
        roku.close()
        assertTrue(action("up").getString("status").startsWith("error: "))
        Bridge.stopBridge()
        // Once the bridge has stopped, nothing listens on the port, so the connection is refused.
        runCatching { watch() }.let { assertTrue("$it", it.exceptionOrNull() is ConnectException) }
    }

    @Test
    fun pairedAppleTvGetsButtonsAndMuteUntilForgotten() {
        val atv = AppleTvStub().start(advertise = false)
        // With no device uid, the credentials are kept under host:port.
        val device = AppleTvDevice("Den", "127.0.0.1", atv.port, "AppleTV6,2", null)
        Bridge.startBridge()
        assertEquals("not connected", action("up").getString("status"))
        Bridge.select(device)
        waitFor { Bridge.state.value.pinPrompt }
        // Any PIN other than the stub's serves as the wrong one.
        Bridge.submitPin(if (atv.pin == "0000") "0001" else "0000")
        waitFor { Bridge.state.value.error != null }
        assertEquals("Wrong PIN or pairing refused", Bridge.state.value.error)
        Bridge.select(device)
        waitFor { Bridge.state.value.pinPrompt }
        Bridge.submitPin(atv.pin)
        waitFor { Bridge.state.value.connected }
        assertTrue(Bridge.lastPairingDiagnostic().contains("paired"))
        for (name in listOf("up", "select", "volume_up")) assertEquals("ok", action(name).getString("status"))
        assertEquals("APPLE_TV", action("mute_toggle").getString("mode"))
        waitFor { atv.buttons.size == 23 }
        // mute_toggle reaches the device as twenty VolumeDown presses, after the three earlier
        // buttons.
        assertEquals(listOf("Up", "Select", "VolumeUp") + List(20) { "VolumeDown" }, atv.buttons)
        assertEquals(true, watch().second.get("muted"))
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        Bridge.disconnect()
        // Reconnecting uses the kept credentials, so no PIN prompt comes first.
        Bridge.connectAppleTv(context)
        waitFor { Bridge.state.value.connected }
        atv.close()
        Bridge.connectAppleTv(context)
        waitFor { Bridge.state.value.error != null }
        assertTrue(Bridge.state.value.error!!.startsWith("Connect failed: "))
        Bridge.forgetAppleTv(context)
        Bridge.select(device)
        // With the credentials forgotten and the stub closed, selecting the device starts pairing
        // again, which fails.
        waitFor { Bridge.state.value.error?.startsWith("Pairing failed: ") == true }
    }
}
