/*
 * Follows a viewer through a live stream. Another angler goes live before the app starts; the
 * viewer registers, joins from the feed's live row, and checks the room, viewer count, likes,
 * comments and leaving. The ended stream is then tapped again for its message. Finally, a second
 * stream from the same host is joined to show that likes and comments start empty.
 */
package com.tellemex

import android.os.Looper
import androidx.compose.ui.test.*
import com.tellemex.data.model.LiveStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class WatchLiveJobTest {
    // Another angler is live before the app starts, so the feed's live row lists the stream.
    private val host = OtherAngler("host")
    private val title = "Evening carp ${host.name}"
    /**
     * Property initializers run when the test instance is built, before the rules start the
     * activity, so the stream already exists when the feed first loads.
     */
    private val streamId = host.startLive(title)
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules = appRules(environment, compose)

    @Test
    fun `a viewer joins a stream from the feed sees viewers likes and comments and leaves`() {
        val me = compose.registerThroughUi("viewer")
        compose.waitForText("@${host.name}")
        // Scrolls the first scrollable container until the host's row is on screen, before it is
        // tapped.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("@${host.name}"))
        compose.onNode(hasText("LIVE") and hasText("@${host.name}")).performClick()

        compose.waitForText(title)
        val room = compose.liveRoom()!!
        assertTrue(room.isConnected)
        assertTrue(room.url!!.endsWith("/livekit"))
        assertFalse(room.localParticipant.isMicrophoneEnabled) // a viewer publishes nothing
        // Joining alone counts one viewer on the server.
        assertEquals(1, liveStreamsOnServer().getValue(streamId).getInt("viewers"))

        // The viewer count follows the server's list on its next poll (every 10 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        compose.waitForText("1 viewers")

        compose.onNodeWithText("Like").performClick()
        compose.waitForText("1 likes")
        compose.onNode(hasSetTextAction() and hasText("Add a comment")).performTextInput("Nice fish!")
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("$me: Nice fish!")

        compose.onNodeWithText("Leave").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isEmpty() }
        assertFalse(room.isConnected)
        assertNull(compose.liveRoom())
        // Ends the stream as the host, after the viewer has left.
        stubCall("live.php?action=end&stream_id=$streamId", host.token, JSONObject())
        // The ended stream, still listed, says why it can't be joined; the next one starts afresh.
        compose.onNode(hasText("LIVE") and hasText("@${host.name}")).performClick()
        compose.waitForText("This live stream has ended.")
        val next = host.startLive("Night pike")
        compose.viewModel().joinLiveStream(LiveStream(next, host.id, host.name, title = "Night pike"))
        compose.waitForText("Night pike")
        // Zero likes and no old comment show that the new stream keeps nothing from the last one.
        compose.onNodeWithText("0 likes").assertExists()
        compose.onNodeWithText("$me: Nice fish!").assertDoesNotExist()
        compose.viewModel().leaveLiveStream()
        stubCall("live.php?action=end&stream_id=$next", host.token, JSONObject())
    }
}
