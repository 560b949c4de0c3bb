/*
 * Three Robolectric tests of the profile screens on a tall screen, each starting with signUp.
 * Other accounts are prepared with Angler.create and direct server calls before the UI is driven.
 * The helpers post as the signed-in account using FishTokApiClient.authToken, read any profile by
 * username, and test whether another account can still message this one. That last helper is how
 * blocking is seen from the server side. The first test covers paging, deletion and the follower
 * lists; the second covers editing, settings, unblocking, the policy link and logging out; the
 * third covers another angler's profile. Checks compare the UI with view model state,
 * SharedPreferences and the server's replies.
 */
package com.tellemex

import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.tellemex.data.api.FishTokApiClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ProfileJobsTest {
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules = appRules(environment, compose)

    /**
     * A getter, so each access uses the activity the rule holds at that moment.
     */
    private val prefs get() = compose.activity.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)
    /**
     * Throws if nobody is signed in, because of the non-null assertion.
     */
    private val myId get() = compose.appViewModel.currentUser.value!!.id
    /**
     * Posts with the token the app currently holds, so the call acts as the signed-in account.
     */
    private fun me(path: String, body: Map<String, Any?> = emptyMap()) = StubHttp.post(path, body, FishTokApiClient.authToken)
    private fun profileOf(name: String) = StubHttp.post("users.php?action=profile&username=$name")["user"] as Map<*, *>
    /**
     * True only when the server reports success for a message from [from] to this account; a block
     * turns it false.
     */
    private fun canMessageMe(from: Angler) = from.post("messages.php?action=send", mapOf("to_user_id" to myId, "message" to "hi"))["success"] == true
    /**
     * Matches a node holding both the label and the number, for example "Videos" and "13".
     */
    private fun count(label: String, n: Int) = compose.onNode(hasText(label) and hasText("$n"))

    /** Own profile, refreshed; the count opens that list. */
    private fun openOwnList(label: String, n: Int) = with(compose) {
        tap("Profile")
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Refresh"))
        tap("Refresh")
        // Retries until the refreshed count shows, because assertExists throws while the number is
        // still stale.
        waitUntil(10_000) { runCatching { count(label, n).assertExists() }.isSuccess }
        count(label, n).performClick()
    }

    @Test
    fun `own profile pages videos, deletes one, refreshes and lists followers and following`(): Unit = with(compose) {
        signUp("own")
        // Thirteen videos are created straight on the server, so the first page leaves at least
        // one behind "Load more videos".
        repeat(13) { me("videos.php?action=create", mapOf("title" to "Catch ${it + 1}", "video_url" to "https://v.example/$it.mp4")) }
        // This account gains one follower here and follows one account on the next line, so each
        // list below holds one name.
        val fan = Angler.create("fan").apply { post("follow.php?action=toggle", mapOf("user_id" to myId)) }
        val idol = Angler.create("idol").also { me("follow.php?action=toggle", mapOf("user_id" to it.id)) }
        tap("Profile")
        awaitText("Catch 13")
        count("Videos", 13).assertExists()
        val list = onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("Load more videos"))
        tap("Load more videos")
        // Scrolling throws until the next page has brought in Catch 1, so runCatching turns it
        // into a retry.
        waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("Catch 1")) }.isSuccess }
        // hasText matches exactly by default, so "Catch 1" does not pick the row for "Catch 13".
        onNode(hasText("Delete video") and hasAnySibling(hasText("Catch 1"))).performClick()
        tap("Delete")
        awaitText("Catch 1", gone = true)
        // 13 − 1 = 12; the reply's number is compared as a Double, hence 12.0.
        assertEquals(12.0, me("videos.php?action=user", mapOf("user_id" to myId))["total"])

        openOwnList("Followers", 1)
        awaitText("@${fan.name}")
        tap("Close")
        // The profile is still open after Close, so the Following count is tapped directly without
        // another refresh.
        count("Following", 1).performClick()
        awaitText("@${idol.name}")
        tap("@${idol.name}")
        assertEquals(idol.name, appViewModel.selectedUserProfile.value?.username)
    }

    @Test
    fun `edit profile by URL, and settings toggle, unblock, policy link, log out`(): Unit = with(compose) {
        // The returned username is used to read the saved profile back from the server.
        val name = signUp("edit")
        val pest = Angler.create("pest")
        me("users.php?action=block", mapOf("user_id" to pest.id))
        // Also muted in the app, so the settings list shows the account for unblocking.
        appViewModel.muteUser(pest.name)
        tap("Profile")
        tap("Edit Profile")
        onNodeWithText("Display Name").performTextReplacement("River Ann")
        onNodeWithText("Angling Bio").performTextInput("Barbel on the Trent.")
        onNodeWithText("Profile Photo URL / URI").performTextInput("https://img.example/ann.png")
        onNodeWithText("Profile Banner URL / URI").performTextInput("https://img.example/trent.jpg")
        onNodeWithText("Save Profile & Banner").performScrollTo().performClick()
        // The form label disappearing marks the edit sheet closing after the save.
        awaitText("Angling Bio", gone = true)
        onNodeWithText("Barbel on the Trent.").assertExists()
        val saved = profileOf(name)
        assertEquals(
            listOf("River Ann", "Barbel on the Trent.", "https://img.example/ann.png", "https://img.example/trent.jpg"),
            listOf(saved["display_name"], saved["bio"], saved["avatar"], saved["cover_image"])
        )
        // Picked photos, uploaded on one save, stay valid when the next save changes only the name.
        appViewModel.updateProfile("River Ann", "Barbel on the Trent.", PickedPhoto.uri().toString(), PickedPhoto.uri().toString())
        // A cover value containing "uploads/" shows the picked photos were uploaded and replaced
        // by server paths.
        waitUntil(10_000) { "uploads/" in appViewModel.currentUser.value!!.coverImage }
        // Fetching the avatar through the app's client must give back the picked bytes unchanged.
        assertArrayEquals(PickedPhoto.bytes, appFetch(appViewModel.currentUser.value!!.avatar))
        tap("Edit Profile")
        onNodeWithText("Display Name").performTextReplacement("Ann of the Trent")
        onNodeWithText("Save Profile & Banner").performScrollTo().performClick()
        awaitText("Angling Bio", gone = true)
        // Only the display name changed in this save, and the server has it.
        assertEquals("Ann of the Trent", profileOf(name)["display_name"])
        tap("Dismiss") // the snackbar shows below the top bar, over the profile's Settings until dismissed
        awaitText("Profile photo and banner saved to your FishTok account.", gone = true)

        onNodeWithContentDescription("Settings").performClick()
        onAllNodes(isToggleable())[2].performClick() // messages, calls, then app sounds
        tap("Save")
        // The default of true makes a missing key fail, so the save must have written false.
        assertFalse(prefs.getBoolean("setting_sounds_enabled", true))
        onNodeWithContentDescription("Settings").performClick()
        // Blocked on the server, so a message from pest is refused until unblocked.
        assertFalse(canMessageMe(pest))
        onNodeWithText("@${pest.name}").assertExists()
        onNodeWithText("Unblock / unmute").performScrollTo().performClick()
        awaitText("Nobody muted.")
        assertTrue(canMessageMe(pest))
        assertFalse(appViewModel.isUserMuted(pest.name))
        onNodeWithText("Privacy Policy").performScrollTo().performClick()
        // The policy address is built on FishTokApiClient.ROOT_URL.
        assertEquals(FishTokApiClient.ROOT_URL + "privacy-policy", appViewModel.activeInAppBrowser.value?.url)
        appViewModel.closeBrowser()
        // onLast takes the last node when "Log Out" matches more than one.
        onAllNodesWithText("Log Out").onLast().performScrollTo().performClick()
        awaitText("Sign in to your angler account")
        // Again a default of true, so only a stored false passes.
        assertFalse(prefs.getBoolean("is_logged_in", true))
    }

    @Test
    fun `another angler's profile follow, unfollow, profile page, message, block`(): Unit = with(compose) {
        signUp("host")
        // other follows this account first, so it appears in this account's followers list.
        val other = Angler.create("other").apply { post("follow.php?action=toggle", mapOf("user_id" to myId)) }
        openOwnList("Followers", 1)
        awaitText("@${other.name}")
        tap("@${other.name}")
        tap("Follow")
        // After following back, other has one follower and one following, both this account.
        awaitText("1 followers · 1 following")
        onNodeWithText("Unfollow").assertExists()
        // The server's follower count matches the screen.
        assertEquals(1.0, profileOf(other.name)["followers"])
        tap("Unfollow")
        awaitText("0 followers · 1 following")
        onNodeWithText("Follow").assertExists()
        assertEquals(0.0, profileOf(other.name)["followers"])

        tap("View Profile on anglerhub.example")
        assertEquals("https://anglerhub.example/@${other.name}", appViewModel.activeInAppBrowser.value?.url)
        appViewModel.closeBrowser()
        tap("Message")
        awaitText("Start a direct conversation with @${other.name}")

        // Returns to the other profile through the followers list after the message screen.
        openOwnList("Followers", 1)
        awaitText("@${other.name}")
        tap("@${other.name}")
        assertTrue(canMessageMe(other))
        tap("Block user")
        // Waits until the view model reports the account muted before the server check.
        waitUntil(10_000) { appViewModel.isUserMuted(other.name) }
        assertFalse(canMessageMe(other))
        // The mute is also kept in preferences under setting_muted_users.
        assertTrue(other.name in prefs.getStringSet("setting_muted_users", emptySet())!!)
    }
}
