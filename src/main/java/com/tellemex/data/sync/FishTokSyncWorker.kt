/*
 * Pulls four remote collections in a fixed order (videos, users, marketplace listings, then the
 * inbox) and writes each non-empty result into the local database through its DAO. The steps are
 * independent: a non-success response or an empty or null list skips only that step. Any thrown
 * exception ends the run early, and WorkManager is asked to retry. Rows inserted by earlier steps
 * are kept.
 */
package com.tellemex.data.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.FishTokDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkManager task that synchronizes FishTok videos, user profiles,
 * marketplace listings and direct messages into the Room offline cache in the background.
 */
class FishTokSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * The work runs on the IO dispatcher so that the blocking network and database calls leave the
     * worker's default dispatcher free.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting FishTok background content synchronization...")
            
            val db = FishTokDatabase.getDatabase(applicationContext)
            val api = FishTokApiClient.apiService

            // 1. Synchronize videos feed
            val videosResponse = api.getVideos(action = "list", limit = 50)
            // A non-2xx response does not throw. It is skipped without logging, and the run can
            // still end in success.
            if (videosResponse.isSuccessful) {
                val videos = videosResponse.body()?.list
                // A null body or null list is treated like an empty one, so nothing is written and
                // existing cached rows stay untouched.
                if (!videos.isNullOrEmpty()) {
                    db.videoDao().insertVideos(videos)
                    Log.d(TAG, "Successfully synced ${videos.size} videos to Room database.")
                }
            }

            // 2. Synchronize user profiles
            val usersResponse = api.getAllUsers(action = "list", limit = 50)
            if (usersResponse.isSuccessful) {
                val users = usersResponse.body()?.list
                if (!users.isNullOrEmpty()) {
                    db.userDao().insertUsers(users)
                    Log.d(TAG, "Successfully synced ${users.size} user profiles to Room database.")
                }
            }

            // 3. Synchronize marketplace listings
            val marketResponse = api.getMarketplaceListings(action = "get-listings")
            if (marketResponse.isSuccessful) {
                val listings = marketResponse.body()?.list
                if (!listings.isNullOrEmpty()) {
                    db.marketplaceDao().insertListings(listings)
                    Log.d(TAG, "Successfully synced ${listings.size} marketplace items to Room database.")
                }
            }

            // 4. Synchronize direct messages inbox
            val inboxResponse = api.getInbox(action = "inbox")
            if (inboxResponse.isSuccessful) {
                val messages = inboxResponse.body()?.messages
                if (!messages.isNullOrEmpty()) {
                    db.messageDao().insertMessages(messages)
                    Log.d(TAG, "Successfully synced ${messages.size} direct messages to Room database.")
                }
            }

            Log.d(TAG, "FishTok background synchronization completed successfully.")
            // Success is returned even when every step was skipped for non-success responses.
            Result.success()
        } catch (e: Exception) {
            // If, for example, the listings call throws, the videos and users already inserted
            // remain. The retry then runs all four steps again from the start.
            Log.w(TAG, "Network error during background sync: ${e.message}. Offline Room cache remains available.", e)
            // Let WorkManager retry the sync later
            Result.retry()
        }
    }

    companion object {
        const val TAG = "FishTokSyncWorker"

        const val WORK_NAME_PERIODIC = "fishtok_periodic_sync"
        const val WORK_NAME_ONE_TIME = "fishtok_onetime_sync"
    }
}
