/*
 * Drives the app by hand from a terminal. MainActivity runs under Robolectric with location
 * permission, a fixed position and a connected shadow network. Each loop settles the looper,
 * prints the screen's semantics texts and runs one command read from standard input. The first
 * word picks the command and the rest of the line is its argument. A failing command prints only
 * the first line of its message, and the loop goes on.
 */
package com.example.jad_app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here, not a test (start.sh runs it): MainActivity hosted by Robolectric, talking
 * to the server that the jad.* system properties name. It prints the screen's texts and reads
 * commands from standard input: `click TEXT` (scrolling to it), `type LABEL=VALUE`, `scroll TEXT`,
 * `offline`, `online`, `show`, `quit`.
 * Robolectric has no GPS: a fixed fix stands in for the device's position.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val application = compose.activity.application
        // Granting both permissions up front makes the app's permission checks pass, so it can
        // read the simulated fix below.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -32.4102; longitude = -63.2436; accuracy = 9f },
        )
        // The session starts connected, and the offline and online commands switch the shadow
        // network later.
        setDeviceOnline(application, true)
        val input = System.`in`.bufferedReader()
        while (true) {
            settle()
            show()
            print("> ")
            System.out.flush()
            // A null line means standard input closed, which ends the run just like quit.
            val line = input.readLine()?.trim() ?: return
            // With no space the argument is empty: show gives command show and an empty argument.
            // Show and unknown words match no branch and just redraw on the next loop.
            val argument = line.substringAfter(' ', "")
            runCatching {
                // type picks the first editable field whose text matches the part before '=' and
                // replaces its content with the part after it. For example, DNI=C-1001 splits into
                // DNI and C-1001.
                when (line.substringBefore(' ')) {
                    "click" -> {
                        // Lazy lists compose only visible items, so when no node has the text yet,
                        // every scrollable list is scrolled toward it first.
                        if (compose.onAllNodes(hasText(argument)).fetchSemanticsNodes().isEmpty()) scrollTo(hasText(argument))
                        val node = compose.onAllNodes(hasText(argument)).onFirst()
                        // A composed node may still lie outside the list's visible part.
                        runCatching { node.performScrollTo() }
                        node.performClick()
                    }
                    "type" -> compose.onAllNodes(hasSetTextAction() and hasText(argument.substringBefore('=')))
                        .onFirst().performTextReplacement(argument.substringAfter('='))
                    "scroll" -> scrollTo(hasText(argument, substring = true))
                    "offline" -> setDeviceOnline(compose.activity, false)
                    "online" -> setDeviceOnline(compose.activity, true)
                    "quit" -> return
                }
            }.onFailure { println("No se pudo: ${it.message?.lineSequence()?.first()}") }
        }
    }

    /** Scrolls each list that holds a matching node until it shows. */
    private fun scrollTo(matcher: SemanticsMatcher) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // A list that lacks a matching node throws here, and runCatching swallows that so the
        // remaining lists are still tried.
        lists.fetchSemanticsNodes().indices.forEach { index -> runCatching { lists[index].performScrollToNode(matcher) } }
    }

    /** Gives the requests on other threads time to answer and the screen time to follow. */
    private fun settle() {
        // Thirty rounds of a looper pump, a Compose idle wait and a 50 ms sleep give background
        // requests at least 1.5 seconds to answer before the screen is printed.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    private fun show() {
        println("------------------------------------------------------------")
        // Every semantics node is visited in tree order. Fields print in brackets with their
        // current value, clickable texts in parentheses and other texts plain, while nodes without
        // text are skipped.
        compose.onAllNodes(SemanticsMatcher("any node") { true }).fetchSemanticsNodes().forEach { node ->
            val config = node.config
            // A node can hold several text parts, and they are joined with spaces.
            val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }
            val field = config.getOrNull(SemanticsProperties.EditableText)
            when {
                field != null -> println("[$texts: ${field.text}]")
                texts.isBlank() -> Unit
                SemanticsActions.OnClick in config -> println("($texts)")
                else -> println(texts)
            }
        }
    }
}
