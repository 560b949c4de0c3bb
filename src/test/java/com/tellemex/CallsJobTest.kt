/*
 * Runs a whole call through the phone-layout UI. me signs in, opens a direct chat with pal and
 * starts a video call; pal answers through the server and me ends it. Then pal calls and me
 * declines. shown() checks for any node containing a text, while palCall() and status() read the
 * call as pal sees it, so screen and server are checked side by side with polling waits.
 */
package com.tellemex

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class CallsJobTest {
    private val me = Peer("me")
    private val pal = Peer("pal")
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(environment, compose)

    /**
     * Substring matching lets partial texts such as "is calling you" count.
     */
    private fun shown(text: String) = compose.onAllNodesWithTextCount(text, substring = true) > 0
    /**
     * Takes the first of pal's active calls, which is the one just started from the chat.
     */
    private fun palCall() = pal.api("calls.php?action=active").getJSONArray("calls").getJSONObject(0).getString("call_id")
    private fun status(callId: String) = pal.api("calls.php?action=status", "call_id" to callId).getString("status")

    @Test
    fun `a video call from a chat is accepted, its controls toggle, ending it posts the summary, an incoming call is declined`() {
        // Grants the two runtime permissions a video call uses before the call starts.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        compose.signIn(me)
        compose.onNodeWithText("Messages").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(pal.username)
        compose.waitUntil(10_000) { shown("Tap to start a direct chat") }
        compose.onNodeWithText("Tap to start a direct chat").performClick()
        compose.onNodeWithText("▶").performClick()
        // The overlay rings until the other account accepts through the server.
        compose.waitUntil(10_000) { shown("Ringing…") && pal.api("calls.php?action=active").getJSONArray("calls").length() > 0 }
        compose.onNodeWithText("Video call").assertExists()
        // Each control's label flips to its opposite after one tap.
        for ((before, after) in listOf("Mute" to "Unmute", "Speaker On" to "Speaker Off", "Camera On" to "Camera Off")) {
            compose.onNodeWithText(before).performClick()
            compose.onNodeWithText(after).assertExists()
        }
        // The flip control reads Front and switches to Back when tapped.
        compose.onNodeWithContentDescription("Flip Camera").assertTextEquals("Front").performClick().assertTextEquals("Back")
        val callId = palCall()
        pal.api("calls.php?action=answer", "call_id" to callId)
        // Connected: the timer replaces "Ringing…" and runs.
        val timer = SemanticsMatcher("a running call timer") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d\\d:\\d\\d")) && it.text != "00:00" }
        }
        compose.waitPolling { !shown("Ringing…") && compose.onAllNodes(timer).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("End Call").performClick()
        // The summary is sent once ending the call on the server returns to the main thread.
        compose.waitPolling { pal.api("messages.php?action=list").getJSONArray("list").length() > 0 }
        val summary = pal.api("messages.php?action=list").getJSONArray("list").getJSONObject(0).getString("text")
        // A connected call's summary carries a duration and never ends in Missed.
        assertTrue(summary, summary.startsWith("📹 Video Call ended • ") && !summary.endsWith("Missed"))
        assertEquals("ended", status(callId))
        assertTrue(!shown("Video call"))

        // The other account calls; the call rings and is declined.
        val incoming = pal.api("calls.php?action=initiate", "to_username" to me.username, "is_video" to 0).getString("call_id")
        compose.waitPolling { shown("@${pal.username} is calling you.") }
        compose.onNodeWithText("Incoming voice call").assertExists()
        compose.onNodeWithText("Decline").performClick()
        // Declining must reach the server as status declined.
        compose.waitPolling { status(incoming) == "declined" }
        assertTrue(!shown("is calling you"))
    }
}
