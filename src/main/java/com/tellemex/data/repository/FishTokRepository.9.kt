package com.tellemex.data.repository

import android.content.Context
import android.util.Log
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.NotificationDao
import com.tellemex.data.local.UserDao
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.notification.FishTokNotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class FishTokRepository(
    private val context: Context,
    private val userDao: UserDao,
    private val notificationDao: NotificationDao
) {

    private val _topAnglers = MutableStateFlow<List<UserProfile>>(emptyList())

    // Current user profile
    private val _currentUser = MutableStateFlow<UserProfile?>(null)

    // App Settings State
    private val _appSettings = MutableStateFlow(UserAppSettings())

    // ────────────────────────────────────────────────────
    //  --- REAL-TIME ALERTS & SYNC ---
    //  Manual and active server fetching
    // ────────────────────────────────────────────────────

    /**
     * Fetches the server notifications, stores them locally and shows a heads-up
     * alert for new unread ones when notifications are enabled.
     */
    suspend fun refreshServerNotifications(): Unit = withContext(Dispatchers.IO) {
        try {
            // Without a current user the sync is skipped and nothing is fetched.
            if (_currentUser.value == null) return@withContext
            val response = FishTokApiClient.apiService.getServerNotifications()
            if (response.isSuccessful) {
                // A successful response with no body ends the sync silently.
                val body = response.body() ?: return@withContext
                body.notifications.forEach { dto ->
                    val alertId = dto.id + 1000000 // mapping server ID to local ID range
                    // The lookup has to run before the insert, because afterwards the row always
                    // exists. This is what stops repeated syncs from re-alerting the same
                    // notification.
                    val existing = notificationDao.getNotificationById(alertId)
                    val isFirstInsert = (existing == null)
                    notificationDao.insertNotification(
                        FishTokNotification(
                            id = alertId,
                            title = dto.title,
                            text = dto.message,
                            type = dto.type,
                            relatedId = dto.relatedId,
                            timestamp = dto.timestamp,
                            isRead = dto.isRead
                        )
                    )
                    // Broadcast direct heads-up notification if first-time and setting is active
                    if (isFirstInsert && !dto.isRead && _appSettings.value.notificationsEnabled) {
                        FishTokNotificationManager.showServerAlert(
                            context = context,
                            title = dto.title,
                            body = dto.message,
                            type = dto.type,
                            relatedId = dto.relatedId,
                            id = alertId
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure is logged at debug level and swallowed. Notifications stored before the
            // failure stay stored.
            Log.d("FishTokRepo", "Server notification sync: ${e.message}")
        }
    }

    suspend fun simulateCommunityAlert() {
        withContext(Dispatchers.IO) {
        }
    }

    // ────────────────────────────────────────────────────
    //  --- EXPLORE TOP CREATORS (GLOBAL) ---
    // ────────────────────────────────────────────────────

    fun getAllUsers(): Flow<List<UserProfile>> = userDao.getAllUsers()

    /**
     * Fetch real top anglers/creators from FishTok API.
     * Falls back to cached list if the network is unavailable.
     */
    suspend fun fetchTopCreators(): Unit = withContext(Dispatchers.IO) {
        try {
            // First try the remote API if available
            val creators = FishTokApiClient.fetchUsersDirect()
            // A non-empty direct result returns early and skips both API-service calls. An empty
            // result falls through to them.
            if (creators.isNotEmpty()) {
                Log.i("FishTokRepo", "Fetched ${creators.size} real creators from reel-hub.example")
                _topAnglers.value = creators
                userDao.insertUsers(creators)
                return@withContext
            }
            // If the direct fetch returned nothing, use the API service
            var res = FishTokApiClient.apiService.getTopCreators("top", 30)
            if (res.isSuccessful) {
                val listFromApi = res.body()?.list
                // Only a non-empty list replaces the top anglers, so a failed or empty response
                // keeps the previous list.
                if (listFromApi != null && listFromApi.isNotEmpty()) {
                    _topAnglers.value = listFromApi
                    userDao.insertUsers(listFromApi)
                }
            }
            // This runs whatever the first call returned. It only fills the local cache and never
            // changes the top anglers.
            res = FishTokApiClient.apiService.getAllUsers("list", 50)
            if (res.isSuccessful) {
                val listFromApi = res.body()?.list
                if (listFromApi != null && listFromApi.isNotEmpty()) {
                    userDao.insertUsers(listFromApi)
                }
            }
        } catch (e: Exception) {
            // On failure the top anglers keep their last value.
            Log.d("FishTokRepo", "Using cached anglers: ${e.message}")
        }
    }

    suspend fun getUserProfile(username: String): UserProfile? = withContext(Dispatchers.IO) {
        loadUserProfile(username, this@FishTokRepository)
    }
}
