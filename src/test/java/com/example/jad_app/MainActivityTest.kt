/*
 * Robolectric tests of MainActivity against the stub server. One test launches the activity from
 * notification intents and checks which launches become saved notices. The other drives the
 * Compose sign-in screen through an activity recreation, then checks the account's notification
 * topics stored in shared preferences.
 */
package com.example.jad_app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.jad_app.data.NoticeStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The chain fixes the order. StubServer.before runs first, so the API system properties are
     * set before the Compose rule launches MainActivity, and teardown runs in reverse.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun openedNotificationBecomesASavedNoticeUnlessItIsForTechnicians() {
        // The extras carry a title, body and id the way a tapped notification delivers them to the
        // activity.
        val notice = Intent(server.application, MainActivity::class.java)
            .putExtra("gcm.n.title", "Corte programado")
            .putExtra("gcm.n.body", "Mañana de 3 a 5 h.")
            .putExtra("noticeId", "n-900")
        Robolectric.buildActivity(MainActivity::class.java, notice).setup()
        // Copying the first intent keeps its title and body, so only the type extra and the new id
        // set this launch apart, and only n-900 is expected to be stored.
        val technician = Intent(notice).putExtra("type", "technician_job").putExtra("noticeId", "n-901")
        Robolectric.buildActivity(MainActivity::class.java, technician).setup()

        val saved = NoticeStore(server.application).notices()
        assertEquals(listOf("n-900"), saved.map { it.id })
        assertEquals("Mañana de 3 a 5 h.", saved.single().message)
        // The first intent carries no type extra, so the stored notice is expected to fall back to
        // general.
        assertEquals("general", saved.single().type)
    }

    @Test
    fun customerSignsInFromTheScreenAndSeesTheAccountWithItsTopics() {
        // The screen's state outlives a recreation, such as a rotation.
        compose.onNodeWithText("Ingresar").performClick()
        compose.activityRule.scenario.recreate()
        // The prompt still showing after the recreation proves the first click moved the screen on
        // and that the new step was kept.
        compose.onNodeWithText("Ingresá tu DNI, CUIT o código de cliente").assertExists()
        compose.onNodeWithText("DNI, CUIT o código de cliente").performTextInput("C-1001")
        compose.onNodeWithText("Ingresar").performClick()
        // Sign-in answers from the stub server on another thread, so the semantics tree is polled
        // for up to 15 seconds until the account's name appears.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("María Fernanda Gómez").fetchSemanticsNodes().isNotEmpty() }
        // The topics the app subscribed to are read back from its jad_notifications preferences,
        // and C-1001's account is expected to yield exactly these two.
        val topics = compose.activity.getSharedPreferences("jad_notifications", Context.MODE_PRIVATE).getStringSet("topics", null)
        assertEquals(setOf("nodo-centro", "mantenimiento"), topics)
    }
}
