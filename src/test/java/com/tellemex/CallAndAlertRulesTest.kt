/*
 * Checks the view model's and repository's call and notification rules against the server, without
 * any UI. signedIn() sets up the API client, builds a view model on the application, logs it in as
 * me and records it so the @After step can cancel every view model's coroutines. The other
 * accounts act directly through Peer.api calls. Work posted to the main looper only runs when
 * Robolectric's clock moves, so await() advances it in steps until a condition holds or 20 real
 * seconds pass.
 */
package com.tellemex

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.ui.viewmodel.FishTokViewModel
import com.tellemex.ui.viewmodel.FishTokViewModelEndCall
import java.time.Duration
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallAndAlertRulesTest {
    @get:Rule val environment = AppEnvironmentRule()
    private val me = Peer("me")
    private val pal = Peer("pal")
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private val viewModels = mutableListOf<FishTokViewModel>()

    /**
     * useSettings runs first, so the client is configured before the view model and its repository
     * exist; the login is awaited, so every test starts signed in.
     */
    private fun signedIn() = FishTokApiClient.useSettings(app).let {
        FishTokViewModel(app).also { viewModels += it; runBlocking { it.repository.login(me.username, me.password).getOrThrow() } }
    }

    /**
     * Cancelling each scope stops loops the view models launched, so they cannot keep polling into
     * the next test.
     */
    @After fun clear() = viewModels.forEach { it.viewModelScope.cancel() }

    private fun status(peer: Peer, callId: String) = peer.api("calls.php?action=status", "call_id" to callId).getString("status")

    /**
     * Each pass moves the main looper 250 ms of virtual time to run posted and delayed work, then
     * sleeps 20 ms of real time for background threads and network replies.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
    }

    @Test
    fun `only a ringing call to this user from an unmuted caller rings, a muted caller's call is ended unseen`() {
        val viewModel = signedIn()
        val pest = Peer("pest")
        // The mute is set before any call exists.
        viewModel.muteUser(pest.username)
        // This account's own call (from another device) to someone else, and the muted caller's call.
        val own = me.api("calls.php?action=initiate", "to_username" to pal.username).getString("call_id")
        val muted = pest.api("calls.php?action=initiate", "to_username" to me.username).getString("call_id")
        var rang = false
        // rang latches true if an incoming call shows at any point while waiting for the muted
        // caller's call to be declined.
        await { rang = rang || viewModel.activeIncomingCall.value != null; status(pest, muted) == "declined" }
        assertFalse(rang)
        // A caller that is not muted rings.
        pal.api("calls.php?action=initiate", "to_username" to me.username)
        await { viewModel.activeIncomingCall.value != null }
        assertEquals(pal.username, viewModel.activeIncomingCall.value!!.otherUsername)
        // The outgoing call was left alone and is still ringing on the server.
        assertEquals("ringing", status(me, own))
    }

    @Test
    fun `an outgoing call closes when declined or ended by the other side and stays open once accepted`() {
        val viewModel = signedIn()
        // Starts a voice call and waits until the server has given it an id.
        fun call(): String {
            viewModel.startCall(pal.username, "", isVideo = false)
            await { viewModel.activeCallDialog.value?.callId != null }
            return viewModel.activeCallDialog.value!!.callId!!
        }
        pal.api("calls.php?action=end", "call_id" to call())
        await { viewModel.activeCallDialog.value == null }
        // A call that ends before it is answered leaves no in-app browser open.
        assertNull(viewModel.activeInAppBrowser.value)

        val accepted = call()
        pal.api("calls.php?action=answer", "call_id" to accepted)
        await { viewModel.activeCallDialog.value?.isRinging == false }
        // Waiting for three counted seconds also proves that the connected timer runs.
        await { viewModel.activeCallDialog.value!!.durationSeconds >= 3 }
        // Once connected, the view model has an in-app browser open, and it clears again when the
        // call ends.
        assertNotNull(viewModel.activeInAppBrowser.value)
        pal.api("calls.php?action=end", "call_id" to accepted)
        await { viewModel.activeCallDialog.value == null }
        assertNull(viewModel.activeInAppBrowser.value)
    }

    @Test
    fun `the end-call summary gives the call type and minutes and seconds, or Missed, and ends the call`() = runBlocking {
        val viewModel = signedIn()
        val callId = me.api("calls.php?action=initiate", "to_username" to pal.username).getString("call_id")
        // 125 seconds gives "2m 5s" (2 × 60 + 5), and the true flag gives the video icon and
        // wording; each instance is invoked with the runBlocking scope.
        FishTokViewModelEndCall(callId, viewModel, 125, true, pal.username)(this)
        // Under a minute, only seconds are shown: 45 reads "45s".
        FishTokViewModelEndCall(null, viewModel, 45, false, pal.username)(this)
        // Zero seconds reads "Missed" instead of a duration.
        FishTokViewModelEndCall(null, viewModel, 0, false, pal.username)(this)
        // pal receives the three summaries, listed in the order they were sent.
        val list = pal.api("messages.php?action=list").getJSONArray("list")
        assertEquals(
            listOf("📹 Video Call ended • 2m 5s", "📞 Voice Call ended • 45s", "📞 Voice Call ended • Missed"),
            (0 until list.length()).map { list.getJSONObject(it).getString("text") }
        )
        // The call that was never answered and was ended with the first summary counts as
        // cancelled.
        assertEquals("cancelled", status(me, callId))
    }

    @Test
    fun `a server notification is stored as id plus 1000000, alerted once however often it syncs, and deleted on the server by that id`() = runBlocking {
        val repository = signedIn().repository
        Thread.sleep(1_000) // lets the start-up refreshes finish
        // Following me creates a server notification for me.
        pal.api("follow.php?action=toggle", "user_id" to me.id)
        // Takes the id of the first notification in the list.
        val serverId = me.api("notifications.php?action=list").getJSONArray("notifications").getJSONObject(0).getInt("id")
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        repository.refreshServerNotifications()
        val stored = FishTokDatabase.getDatabase(app).notificationDao().getAllNotifications().first()
        // Stored ids are the server id plus 1,000,000, so server id 17 would be stored as 1000017.
        assertEquals(listOf(serverId + 1_000_000), stored.map { it.id })
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        // With the shade cleared, a second sync of the same notification posts nothing, so each
        // server notification is alerted once.
        notifications.cancelAll()
        repository.refreshServerNotifications()
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        // Deleting by the stored id also removes it on the server, leaving the server list empty.
        repository.deleteNotification(serverId + 1_000_000)
        assertEquals(0, me.api("notifications.php?action=list").getJSONArray("notifications").length())
    }
}
