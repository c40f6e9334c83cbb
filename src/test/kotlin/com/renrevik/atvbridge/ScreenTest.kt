/*
 * Drives MainActivity under Robolectric by the texts it shows, the way a user would, and checks
 * the screen, the shared Bridge state and the clipboard. Before each test, restartBridge resets
 * the process-wide Bridge so no test sees another's state. Robolectric only records the services
 * the app starts, so a test that presses Start or Stop takes the next started intent and runs
 * BridgeService on it by hand. The Apple TV test runs an AppleTvStub advertised over mDNS, which
 * the app's scan finds through the NSD shadow.
 */
package com.renrevik.atvbridge

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AppleTvStub

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        restartBridge(app)
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * performScrollTo throws when the node has no scrollable parent (a dialog button, say), so
     * that failure is ignored and only the click must succeed.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * onAllNodes is used because a text may appear on more than one node, where onNode would fail;
     * the wait ends in a timeout error after 20 s.
     */
    private fun shows(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Assumes exactly one editable field is on screen; onNode fails if there are none or several.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun mainScreenShowsAndTheChosenModeIsKept() {
        listOf("TV REMOTE BRIDGE", "build 1.1 (2)", "DEVICE TYPE", "APPLE TV", "WATCH APP ADDRESS", "RECENT REQUESTS").forEach(::shows)
        tap("Roku")
        shows("ROKU")
        // A fresh Bridge reads the mode back from storage, so this proves the choice was saved and
        // not only held in memory.
        restartBridge(app)
        assertEquals(DeviceMode.ROKU, Bridge.state.value.mode)
    }

    @Test
    fun rokuAddressIsSavedNormalizedAndABlankOneIsRefused() {
        tap("Roku")
        type("")
        tap("Save Roku IP")
        shows("Enter a Roku IP address, e.g. 192.168.1.50 (found under Roku Settings → Network → About)")
        tap("dismiss")
        type("  http://127.0.0.1:8060/ ")
        tap("Save Roku IP")
        shows("configured yes")
        restartBridge(app)
        shows("127.0.0.1:8060")
    }

    @Test
    fun bridgeStartsServesListsRequestsCopiesAndStops() {
        tap("Roku")
        tap("Start")
        // The service is not started by Robolectric itself: this builds one and hands it the
        // intent recorded by the Start tap, with start id 1.
        Robolectric.buildService(BridgeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shows("bridge: running")
        watch()
        // The request made by watch() above appears in the list with its method, path and status.
        shows("GET /api/remote - → 200")
        tap("Copy")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("http://127.0.0.1:8080/api/remote", clipboard.primaryClip!!.getItemAt(0).text)
        tap("Stop")
        // A new controller takes the intent recorded by Stop, with start id 2, and the screen must
        // then report the bridge stopped.
        Robolectric.buildService(BridgeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        shows("bridge: stopped")
    }

    @Test
    fun scanFindsTheAppleTvWhichPairsByPin() {
        val atv = AppleTvStub(name = "Screen TV").start()
        try {
            tap("Rescan")
            shows("Screen TV")
            // The model comes from the rpmd entry of the stub's TXT record.
            shows("127.0.0.1:${atv.port}  AppleTV6,2")
            tap("pair")
            shows("Enter the PIN")
            tap("cancel")
            // Waits on the Bridge state, not the screen, until the cancel has closed the prompt
            // before retrying.
            rule.waitUntil { !Bridge.state.value.pinPrompt }
            tap("retry")
            shows("Enter the PIN")
            // The stub draws a new PIN each time pair-setup starts, so it is read only after the
            // retry has opened the prompt.
            type(atv.pin)
            tap("send")
            shows("connected yes")
            shows("credentials yes")
            shows("pair-setup: paired with Screen TV")
            tap("clear")
            rule.waitUntil { rule.onAllNodes(hasText("Screen TV")).fetchSemanticsNodes().isEmpty() }
        } finally {
            // Closing frees the port and ends the mDNS listing even when an assertion above fails.
            atv.close()
        }
    }
}
