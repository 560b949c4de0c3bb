package com.tellemex.data.sync

import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules [FishTokSyncWorker] through WorkManager: a periodic background sync and on-demand runs.
 */
class FishTokSyncManager(context: Context) {
    private val workManager = context.applicationContext.let { appContext ->
        // Without a manifest start-up entry that ran, the app starts WorkManager itself.
        if (!WorkManager.isInitialized()) WorkManager.initialize(appContext, Configuration.Builder().build())
        WorkManager.getInstance(appContext)
    }

    // KEEP leaves an already scheduled periodic sync untouched, so each start does not reset it.
    fun schedulePeriodicSync() {
        val request = PeriodicWorkRequestBuilder<FishTokSyncWorker>(15, TimeUnit.MINUTES).build()
        workManager.enqueueUniquePeriodicWork(
            FishTokSyncWorker.WORK_NAME_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun triggerImmediateSync() {
        val request = OneTimeWorkRequestBuilder<FishTokSyncWorker>().build()
        workManager.enqueueUniqueWork(FishTokSyncWorker.WORK_NAME_ONE_TIME, ExistingWorkPolicy.REPLACE, request)
    }
}
