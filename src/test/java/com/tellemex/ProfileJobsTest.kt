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
import com.tellemex.ui.viewmodel.AppTab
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
    val rules = anglerRules(environment, compose)

    private val prefs get() = compose.activity.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)
    private val myId get() = compose.viewModel.currentUser.value!!.id
    private fun me(path: String, body: Map<String, Any?> = emptyMap()) = StubHttp.post(path, body, FishTokApiClient.authToken)
    private fun profileOf(name: String) = StubHttp.post("users.php?action=profile&username=$name")["user"] as Map<*, *>
    private fun canMessageMe(from: Angler) = from.post("messages.php?action=send", mapOf("to_user_id" to myId, "message" to "hi"))["success"] == true
    private fun count(label: String, n: Int) = compose.onNode(hasText(label) and hasText("$n"))

    /** Own profile, refreshed; the count opens that list. */
    private fun openOwnList(label: String, n: Int) {
        compose.onNodeWithText("Profile").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Refresh"))
        compose.onNodeWithText("Refresh").performClick()
        compose.waitUntil(10_000) { count(label, n).run { runCatching { assertExists() }.isSuccess } }
        count(label, n).performClick()
    }

    @Test
    fun `own profile pages its videos, deletes one after confirming, refreshes and lists followers and following`() {
        compose.signUp("own")
        repeat(13) { me("videos.php?action=create", mapOf("title" to "Catch ${it + 1}", "video_url" to "https://v.example/$it.mp4")) }
        val fan = Angler.create("fan").apply { post("follow.php?action=toggle", mapOf("user_id" to myId)) }
        val idol = Angler.create("idol").also { me("follow.php?action=toggle", mapOf("user_id" to it.id)) }
        compose.onNodeWithText("Profile").performClick()
        compose.waitForText("Catch 13")
        count("Videos", 13).assertExists()
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("Load more videos"))
        compose.onNodeWithText("Load more videos").performClick()
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("Catch 1")) }.isSuccess }
        compose.onNode(hasText("Delete video") and hasAnySibling(hasText("Catch 1"))).performClick()
        compose.onNodeWithText("Delete video?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Catch 1", gone = true)
        assertEquals(12.0, me("videos.php?action=user", mapOf("user_id" to myId))["total"])

        openOwnList("Followers", 1)
        compose.waitForText("@${fan.name}")
        compose.onNodeWithText("Close").performClick()
        count("Following", 1).performClick()
        compose.waitForText("@${idol.name}")
        compose.onNodeWithText("@${idol.name}").performClick()
        assertEquals(idol.name, compose.viewModel.selectedUserProfile.value?.username)
    }

    @Test
    fun `edit profile saves name, bio, avatar and banner by URL, and settings save a toggle, unblock, open a policy link and log out`() {
        val name = compose.signUp("edit")
        val pest = Angler.create("pest")
        me("users.php?action=block", mapOf("user_id" to pest.id))
        compose.viewModel.muteUser(pest.name)
        compose.onNodeWithText("Profile").performClick()
        compose.onNodeWithText("Edit Profile").performClick()
        compose.onNodeWithText("Display Name").performTextReplacement("River Ann")
        compose.onNodeWithText("Angling Bio").performTextInput("Barbel on the Trent.")
        compose.onNodeWithText("Profile Photo URL / URI").performTextInput("https://img.example/ann.png")
        compose.onNodeWithText("Profile Banner URL / URI").performTextInput("https://img.example/trent.jpg")
        compose.onNodeWithText("Save Profile & Banner").performScrollTo().performClick()
        compose.waitForText("Barbel on the Trent.")
        compose.onNodeWithText("River Ann").assertExists()
        val saved = profileOf(name)
        assertEquals(
            listOf("River Ann", "Barbel on the Trent.", "https://img.example/ann.png", "https://img.example/trent.jpg"),
            listOf(saved["display_name"], saved["bio"], saved["avatar"], saved["cover_image"])
        )

        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onAllNodes(isToggleable())[2].performClick() // messages, calls, then app sounds
        compose.onNodeWithText("Save").performClick()
        assertFalse(prefs.getBoolean("setting_sounds_enabled", true))
        compose.onNodeWithContentDescription("Settings").performClick()
        assertFalse(canMessageMe(pest))
        compose.onNodeWithText("@${pest.name}").assertExists()
        compose.onNodeWithText("Unblock / unmute").performScrollTo().performClick()
        compose.waitForText("Nobody muted.")
        assertTrue(canMessageMe(pest))
        assertFalse(compose.viewModel.isUserMuted(pest.name))
        compose.onNodeWithText("Privacy Policy").performScrollTo().performClick()
        assertEquals(FishTokApiClient.ROOT_URL + "privacy-policy", compose.viewModel.activeInAppBrowser.value?.url)
        compose.viewModel.closeBrowser()
        compose.onAllNodesWithText("Log Out").onLast().performScrollTo().performClick()
        compose.waitForText("Sign in to your angler account")
        assertFalse(prefs.getBoolean("is_logged_in", true))
    }

    @Test
    fun `another angler's profile follows and unfollows, opens the profile page and the chat, and blocks`() {
        compose.signUp("host")
        val other = Angler.create("other").apply { post("follow.php?action=toggle", mapOf("user_id" to myId)) }
        openOwnList("Followers", 1)
        compose.waitForText("@${other.name}")
        compose.onNodeWithText("@${other.name}").performClick()
        compose.onNodeWithText("Follow").performClick()
        compose.waitForText("1 followers · 1 following")
        compose.onNodeWithText("Unfollow").assertExists()
        assertEquals(1.0, profileOf(other.name)["followers"])
        compose.onNodeWithText("Unfollow").performClick()
        compose.waitForText("0 followers · 1 following")
        compose.onNodeWithText("Follow").assertExists()
        assertEquals(0.0, profileOf(other.name)["followers"])

        compose.onNodeWithText("View Profile on anglerhub.example").performClick()
        assertEquals("https://anglerhub.example/@${other.name}", compose.viewModel.activeInAppBrowser.value?.url)
        compose.viewModel.closeBrowser()
        compose.onNodeWithText("Message").performClick()
        compose.waitForText("Start a direct conversation with @${other.name}")
        assertEquals(AppTab.MESSAGES, compose.viewModel.currentTab.value)

        openOwnList("Followers", 1)
        compose.waitForText("@${other.name}")
        compose.onNodeWithText("@${other.name}").performClick()
        assertTrue(canMessageMe(other))
        compose.onNodeWithText("Block user").performClick()
        compose.waitUntil(10_000) { compose.viewModel.isUserMuted(other.name) }
        assertFalse(canMessageMe(other))
        assertTrue(other.name in prefs.getStringSet("setting_muted_users", emptySet())!!)
    }
}
