/*
 * Drives the feed end to end on a phone-sized Robolectric screen against the test server. Another
 * account publishes and comments on a video before the activity starts, then the test registers
 * through the UI and works through like, save, follow, comments, the timed count refresh and
 * share. Each action is checked on screen and also in the server's state, read back with stubCall
 * under the signed-in token. Where the app caches data, the Room DAOs are checked too. The steps
 * must run in this order, because the counts after the poll rely on the like and the comment
 * posted earlier.
 */
package com.tellemex

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.FishTokDatabase
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
class FeedJobTest {
    // Seeded before the activity starts, so the first feed fetch brings them in.
    private val author = OtherAngler("author")
    private val title = "Pike at dawn ${author.name}"
    /**
     * The id is fixed when the test class is built, so every DAO lookup and server path below
     * refers to this one video, which already carries one comment.
     */
    private val videoId = author.postVideo(title, "Pike", listOf("broads")).also { author.comment(it, "Lovely fish") }
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules = appRules(environment, compose)

    @Test
    fun `feed shows server videos cached in Room and likes saves follows comments and shares them`() {
        compose.registerThroughUi("ann")
        compose.waitForText(title)
        val dao = FishTokDatabase.getDatabase(compose.activity).videoDao()
        // Reading the title back from Room shows the feed fetch wrote the server's video into the
        // local cache, not only onto the screen.
        assertEquals(title, runBlocking { dao.getVideoById(videoId) }!!.title)
        // The token held after registration identifies this account when the server's liked, saved
        // and following lists are queried.
        val me = FishTokApiClient.authToken

        compose.onNodeWithContentDescription("Like").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Follow").performClick()
        compose.waitForText("Saved")
        compose.waitForText("Following")
        // Waits on the cached row rather than the screen, so the check covers the like being
        // written to Room.
        compose.waitUntil(10_000) { runBlocking { dao.getVideoById(videoId) }!!.isLiked }
        assertTrue(ids("videos.php?action=liked-ids", me).contains(videoId))
        assertTrue(ids("videos.php?action=saved-ids", me).contains(videoId))
        // Matching the quoted name keeps a longer username that merely contains it from giving a
        // false hit.
        assertTrue(stubCall("follow.php?action=following", me).contains("\"${author.name}\""))

        compose.onNodeWithContentDescription("Comments").performClick()
        compose.waitForText("Lovely fish")
        // Takes the author's comment byline; the trailing middle dot and space in the match keep
        // other text containing the name out.
        val byline = compose.onNode(hasText("@${author.name} · ", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        // For example "@author123 · 09:41" matches: a handle without spaces, the middle dot, then
        // a two-digit hour and minute.
        assertTrue(byline, byline.matches(Regex("@\\S+ · \\d\\d:\\d\\d"))) // times as the chat shows them
        compose.onNode(hasSetTextAction()).performTextInput("Cracking pike")
        compose.onNodeWithText("Post").performClick()
        compose.waitForText("Cracking pike")
        // The server's comment list is read without a token; the wait ends once the posted text is
        // there.
        compose.waitUntil(10_000) { stubCall("comments.php?action=list&video_id=$videoId").contains("Cracking pike") }
        // Once the server's copy is in, it replaces the local one: the comment shows once.
        val comments = FishTokDatabase.getDatabase(compose.activity).commentDao()
        // Rereads the cached comments for the video on every call and keeps only the ones with the
        // posted text.
        fun mine() = runBlocking { comments.getCommentsForVideo(videoId).first() }.filter { it.text == "Cracking pike" }
        // A copy whose timestamp is no longer "Just now" marks the server's version reaching the
        // cache.
        compose.waitUntil(10_000) { mine().any { it.timestamp != "Just now" } }
        assertEquals(1, mine().size)
        compose.onNodeWithText("Close").performClick()

        // The next feed poll (every 30 s) brings the server's counts: one like, two comments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // One like is this account's own; two comments are the author's seeded "Lovely fish" plus
        // "Cracking pike".
        compose.waitUntil(10_000) { runBlocking { dao.getVideoById(videoId) }!!.let { it.likes == 1 && it.comments == 2 } }
        compose.waitForText("2")

        compose.onNodeWithText("Share").performClick()
        // The share link carries the video id after v=.
        compose.waitForText("https://clipshare.example/watch?v=$videoId")
    }

    /**
     * Turns the {"videoIds": [...]} reply into Ints; a missing key or a reply that is not JSON
     * throws and fails the test.
     */
    private fun ids(path: String, token: String?): List<Int> =
        JSONObject(stubCall(path, token)).getJSONArray("videoIds").let { a: JSONArray -> List(a.length()) { a.getInt(it) } }
}
