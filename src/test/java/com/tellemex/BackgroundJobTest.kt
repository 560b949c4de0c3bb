package com.tellemex

import android.net.ConnectivityManager
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.sync.FishTokSyncManager
import com.tellemex.data.sync.FishTokSyncWorker
import com.tellemex.ui.viewmodel.FishTokViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class BackgroundJobTest {
    /**
     * Both accounts are registered over HTTP while the test instance is being built, before any
     * rule runs.
     */
    private val me = Peer("me")
    private val pal = Peer("pal")
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(environment, compose)

    private val db get() = FishTokDatabase.getDatabase(compose.activity)
    /**
     * Reads the first emission of the message flow, which is a snapshot of Room at that moment.
     */
    private fun messageTexts() = runBlocking { db.messageDao().getAllMessages().first().map { it.text } }

    @Test
    fun `an on-demand sync run through WorkManager stores the server's listings and messages in Room`() {
        compose.signIn(me)
        // Made after the app's start-up refreshes, so only the sync run brings them in.
        val title = "Carp rod ${pal.username}"
        pal.api("marketplace.php?action=create", "title" to title, "price" to "45", "category" to "Rods")
        pal.api("messages.php?action=send", "to_user_id" to me.id, "message" to "synced at ${pal.username}")
        // Asks for the one-time sync right away instead of waiting for the periodic schedule.
        FishTokSyncManager(compose.activity).triggerImmediateSync()
        val work = WorkManager.getInstance(compose.activity)
        // waitPolling advances the main looper by 500 ms on each check, for up to 20 s, so the
        // work can run to SUCCEEDED.
        compose.waitPolling {
            work.getWorkInfosForUniqueWork(FishTokSyncWorker.WORK_NAME_ONE_TIME).get().firstOrNull()?.state == WorkInfo.State.SUCCEEDED
        }
        // The work can report success slightly before the listing is visible to the query, so the
        // test waits instead of asserting once.
        compose.waitUntil(10_000) { runBlocking { db.marketplaceDao().getAllListings().first().any { it.title == title } } }
        assert("synced at ${pal.username}" in messageTexts())
        compose.onNodeWithText("Shop").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount(title) > 0 }
    }

    @Test
    fun `the network monitor follows the connectivity service and a reconnect refreshes the messages`() {
        compose.signIn(me)
        val viewModel = ViewModelProvider(compose.activity)[FishTokViewModel::class.java]
        val manager = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = ShadowNetwork.newInstance(1)
        compose.waitUntil(10_000) { viewModel.isOnline.value }
        // Kept so the original active network can be restored when the connection comes back.
        @Suppress("DEPRECATION") val info = manager.activeNetworkInfo
        // The active network info is cleared and onLost is sent to every registered callback, so
        // whichever signal the monitor reads reports offline.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        compose.waitUntil(10_000) { !viewModel.isOnline.value }
        // The background sync may fetch it too, so only its arrival after the reconnect is checked.
        pal.api("messages.php?action=send", "to_user_id" to me.id, "message" to "back online?")
        // Restored in the same two steps as the loss, in the same order.
        connectivity.setActiveNetworkInfo(info)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        compose.waitUntil(10_000) { viewModel.isOnline.value && "back online?" in messageTexts() }
    }
}
