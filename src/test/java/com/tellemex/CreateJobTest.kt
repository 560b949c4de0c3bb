/*
 * Exercises the Create tab end to end on the phone layout. One test uploads a picked file and
 * follows the video into the feed, the Room cache, the server and the playback cache. The other
 * starts a live stream, works its controls and ends it. Each test registers a fresh account
 * through the UI first. The server is read directly through stubCall and liveStreamsOnServer, and
 * compose.liveRoom() exposes the room the app holds.
 */
package com.tellemex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.*
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.ui.components.VideoPlaybackCache
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
class CreateJobTest {
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules = appRules(environment, compose)

    @Test
    fun `upload form sends the picked file and the video appears in the feed Room and on the server`() {
        val me = compose.registerThroughUi("uploader")
        val title = "Upload pike $me"
        // The content is arbitrary bytes carrying the name; only a byte-for-byte round trip is
        // checked.
        val bytes = "not really an mp4 $me".toByteArray()
        val file = File(compose.activity.cacheDir, "catch.mp4").apply { writeBytes(bytes) }

        compose.openTab("Create")
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput(title)
        compose.onNodeWithText("Pike").performClick()
        compose.onNodeWithText("Pick Video").performClick()
        // Pick Video starts an activity for result, which the test answers with the file's URI as
        // if the user had chosen it.
        val picker = shadowOf(compose.activity).peekNextStartedActivityForResult()
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForText("catch.mp4")
        compose.onNodeWithText("Upload Video").performClick()

        // The title must show in a node that is not a text field, which means outside the upload
        // form.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(title) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isSelectable() and hasText("Home")).assertIsSelected() // back on the feed
        // single() fails if the server holds no video with this title, or more than one.
        val video = JSONObject(stubCall("videos.php?action=list")).getJSONArray("videos").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("title") == title }
        }
        assertEquals(me, video.getString("username"))
        assertEquals("Pike", video.getString("fishType"))
        val cached = runBlocking { FishTokDatabase.getDatabase(compose.activity).videoDao().getVideoById(video.getInt("id")) }!!
        assertEquals(title, cached.title)
        // Cached at the server's own HTTPS address, where the app's client and the feed's player fetch the bytes.
        assertEquals(TestServer.server.baseUrl.removeSuffix("api/") + video.getString("video_url"), cached.videoUrl)
        // The app's client downloads exactly the bytes that were uploaded.
        assertArrayEquals(bytes, appFetch(cached.videoUrl))
        // The feed's player has cached at least the start of the file.
        compose.waitUntil(10_000) { VideoPlaybackCache.get(compose.activity).getCachedBytes(cached.videoUrl, 0, bytes.size.toLong()) > 0 }
    }

    @Test
    fun `go live opens the studio on a LiveKit room and on the server and stop ends both`() {
        val me = compose.registerThroughUi("caster")
        val title = "Bank session $me"
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        compose.openTab("Create")
        compose.onNodeWithText("Go Live").performClick()
        compose.onNode(hasSetTextAction() and hasText("Live title")).performTextInput(title)
        compose.onNodeWithText("Pike").performClick()
        compose.onNodeWithText("Start Live Stream").performClick()

        compose.waitForText("End Live")
        compose.onNodeWithText(title).assertExists()
        // A new stream starts with no viewers and no likes.
        compose.onNodeWithText("0 viewers").assertExists()
        compose.onNodeWithText("0 likes").assertExists()
        // liveStreamsOnServer is a map keyed by stream id; exactly one of its streams belongs to
        // this user.
        val stream = liveStreamsOnServer().values.single { it.getString("username") == me }
        assertEquals(title, stream.getString("title"))
        assertEquals("Pike", stream.getString("fishType"))
        val room = compose.liveRoom()!!
        assertTrue(room.isConnected && room.localParticipant.isMicrophoneEnabled && room.localParticipant.isCameraEnabled)
        // Exactly one renderer exists: the camera preview.
        assertEquals(1, room.videoRenderers.size) // the preview shows the camera

        // Three one-second steps of the main looper's clock bring the stream timer to 00:03.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        compose.waitForText("00:03")
        compose.onNode(hasSetTextAction() and hasText("Add a comment")).performTextInput("Lines in")
        compose.onNodeWithText("Send").performClick()
        // Comments show up prefixed with the sender's username.
        compose.waitForText("$me: Lines in")
        compose.onNodeWithText("Mute").performClick()
        compose.waitForText("Unmute")
        // Mute changes both the label and the room's microphone state.
        compose.waitUntil(10_000) { !room.localParticipant.isMicrophoneEnabled }
        // The camera button's label names the other camera, so it switches after a tap.
        compose.onNodeWithText("Rear Camera").performClick()
        compose.waitForText("Front Camera")
        compose.onNodeWithText("Warm").performClick()
        compose.onNodeWithText("Warm").assertIsSelected()

        compose.onNodeWithText("End Live").performClick()
        compose.waitForText("Start Live Stream")
        // After End Live the room disconnects, and the stream's id then leaves the server's live
        // list.
        assertFalse(room.isConnected)
        compose.waitUntil(10_000) { stream.getInt("id") !in liveStreamsOnServer() }
    }
}
