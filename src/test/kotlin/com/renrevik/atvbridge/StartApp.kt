/*
 * Input from standard input reaches the screen through a queue: a reader thread puts each line,
 * then a sentinel at end of input, and the test thread takes them one at a time, so only the test
 * thread ever touches the Compose rule. While no line arrives it settles every 100 ms, so started
 * services get run and the UI keeps moving between commands. Saved preferences are copied into the
 * app's data directory before the activity launches and copied back out once input ends.
 */
package com.renrevik.atvbridge

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The app's start on its Robolectric host; not a test (surefire does not run it). It does the host's part:
 * launches MainActivity, hands each service intent the app starts to BridgeService, idles the main looper,
 * keeps the app's preferences in target/app-data between runs, and reads `tap TEXT`, `type TEXT` and
 * `wait SECONDS` lines from standard input, printing the texts on screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A path relative to the working directory the host is started from.
     */
    private val kept = File("target/app-data/shared_prefs")
    /**
     * One controller serves every intent, so BridgeService keeps its state across Start and Stop,
     * unlike ScreenTest, which builds a new one each time.
     */
    private var service: ServiceController<BridgeService>? = null

    @Test
    fun run() {
        val prefs = File(app.dataDir, "shared_prefs")
        // Copied before the launch so the app reads the kept preferences when it starts.
        if (kept.exists()) kept.copyRecursively(prefs, overwrite = true)
        ActivityScenario.launch(MainActivity::class.java)
        settle()
        val input = LinkedBlockingQueue<String>()
        // forEachLine blocks until input ends, which is why it runs on its own daemon thread
        // rather than the test thread.
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine(input::put); input.put(END) }
        while (true) {
            val line = input.poll(100, TimeUnit.MILLISECONDS)
            if (line == null) settle() else if (line == END) break else step(line)
        }
        Thread.sleep(500) // SharedPreferences.apply() writes in the background
        prefs.copyRecursively(kept, overwrite = true)
    }

    private fun step(line: String) {
        // Everything after the first space, trimmed; a line without a space gives an empty
        // argument.
        val arg = line.substringAfter(' ', "").trim()
        runCatching {
            when (line.substringBefore(' ')) {
                "tap" -> {
                    // An exact match wins: with buttons "Save" and "Save Roku IP", tap Save
                    // presses the first, while tap Roku IP falls back to substring matching and
                    // presses the second.
                    val exact = rule.onAllNodes(hasText(arg) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
                    val node = rule.onAllNodes(hasText(arg, substring = !exact) and hasClickAction()).onFirst()
                    runCatching { node.performScrollTo() } // as a user scrolls to it; a dialog has nothing to scroll
                    node.performClick()
                }
                "type" -> rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(line.substringAfter(' '))
                "wait" -> (System.currentTimeMillis() + (arg.toDouble() * 1000).toLong()).let { end ->
                    while (System.currentTimeMillis() < end) { Thread.sleep(100); settle() }
                }
                else -> error("commands: tap TEXT, type TEXT, wait SECONDS")
            }
            settle()
        }.onFailure { println("! $line: ${it.message?.lineSequence()?.first()}") }
        println("--- screen after: $line")
        // An empty substring matches every node that has text; the unmerged tree lists each text
        // on its own instead of joined into its parent.
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val field = node.config.getOrNull(SemanticsProperties.EditableText)
            println(if (field != null) "[$field]" else node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "))
        }
    }

    private companion object {
        /**
         * Put on the queue only after standard input ends; the leading NUL character keeps it
         * apart from ordinary command lines.
         */
        const val END = "\u0000end"
    }

    private fun settle() {
        while (true) {
            // Drains every service start recorded so far, not just one, since a tap may start
            // several.
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(BridgeService::class.java).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
        // Lets Compose finish recomposing before the caller reads the screen.
        rule.waitForIdle()
    }
}
