/*
 * Checks the notification centre end to end. A second account creates a message, a follow and a
 * video on the test server, then this account signs in, and the app's polling must store, alert
 * and badge them. The helpers read the same notifications from three places: the Room table, the
 * server's list and Robolectric's shadow NotificationManager. Each step waits until all the places
 * it checks agree. waitPolling advances the main looper so the timed poll runs between checks.
 * Order matters, because mark read, delete, open and clear each act on what the step before left.
 */
package com.tellemex

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.*
import com.tellemex.data.local.FishTokDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class NotificationsJobTest {
    private val me = Peer("me")
    private val pal = Peer("pal")
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(environment, compose)

    /**
     * Counts substring matches, so text inside a longer label such as "2 unread" still counts.
     */
    private fun shown(text: String) = compose.onAllNodesWithTextCount(text, substring = true) > 0
    private fun rows() = runBlocking { FishTokDatabase.getDatabase(compose.activity).notificationDao().getAllNotifications().first() }
    /**
     * Fetches the server's list as this account on every call, so each wait sees fresh state.
     */
    private fun serverNotes() = me.api("notifications.php?action=list").getJSONArray("notifications")
    /**
     * The notifications posted to the system, as Robolectric's shadow of NotificationManager
     * records them.
     */
    private fun alerts() = shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Declared after pal, so pal is already initialised when this title is built.
     */
    private val message = "New message from @${pal.username}"

    @Test
    fun `server notifications are polled, stored, alerted and managed in the notification centre with the unread badge`() {
        pal.api("messages.php?action=send", "to_user_id" to me.id, "message" to "fancy a session?")
        pal.api("follow.php?action=toggle", "user_id" to me.id)
        // This video gives no row now, since only two are expected below; it is the catch the
        // Catch Alert step shows at the end.
        pal.api("videos.php?action=create", "title" to "Tench at dusk", "video_url" to "https://v.example/tench.mp4")
        compose.signIn(me)
        // The poll stores both, posts them as system notifications and badges the top bar.
        compose.waitPolling { compose.onAllNodes(hasText("Alerts") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(false, false), rows().map { it.isRead })
        // Compared as sets, because the order in which the two system notifications were posted is
        // not checked.
        assertEquals(setOf(message, "New follower"), alerts().map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())

        compose.onNodeWithText("Messages").performClick()
        compose.onNodeWithText("Alerts").performClick()
        compose.onNodeWithText("2 unread").assertExists()
        compose.onNodeWithText("Mark Read").performClick()
        // A poll racing the server call may bring the rows back unread for one round: the next poll settles it.
        compose.waitPolling { shown("0 unread") && rows().all { it.isRead } }
        // Once both are read, no node holds both "Alerts" and "2".
        compose.onNode(hasText("Alerts") and hasText("2")).assertDoesNotExist()
        compose.waitUntil(10_000) { (0 until serverNotes().length()).all { serverNotes().getJSONObject(it).getBoolean("isRead") } }

        // Picks the Delete button whose parent also holds the message title, so the follower row
        // stays.
        compose.onNode(hasText("Delete") and hasParent(hasText(message))).performClick()
        // Only the follow notification is left, locally and on the server.
        compose.waitPolling { !shown(message) && rows().size == 1 && serverNotes().length() == 1 }
        // Opening the follow notification closes the centre and goes home.
        compose.onNodeWithText("New follower").performClick()
        compose.waitUntil(10_000) { !shown("unread") }
        compose.onNodeWithText("Home").assertIsSelected()

        compose.onNodeWithText("Alerts").performClick()
        compose.onNodeWithText("Clear").performClick()
        compose.waitPolling { shown("No notifications yet.") && rows().isEmpty() && serverNotes().length() == 0 }

        // Catch Alert: nothing while bite alarms are off; with them on, the newest cached catch is alerted.
        val settings = compose.appViewModel.appSettings.value
        compose.appViewModel.updateAppSettings(settings.copy(biteAlarmsEnabled = false))
        // Called directly rather than through polling, so the empty table right after shows
        // nothing was stored.
        runBlocking { compose.appViewModel.repository.simulateCommunityAlert() }
        assertTrue(rows().isEmpty())
        // Puts the saved settings back before the alert is triggered from the UI.
        compose.appViewModel.updateAppSettings(settings)
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Catch Alert").performClick()
        compose.onNodeWithText("Alerts").performClick()
        // The row reads "@user: title", built from the other account's name and the video it
        // created at the start.
        compose.waitPolling { shown("@${pal.username}: Tench at dusk") }
        assertTrue(alerts().any { it.extras.getString(Notification.EXTRA_TITLE) == "Catch Alert" })
    }
}
