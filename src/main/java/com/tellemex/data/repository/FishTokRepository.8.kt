package com.tellemex.data.repository

import android.util.Log
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.local.MessageDao
import com.tellemex.data.local.NotificationDao
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class FishTokRepository(private val database: FishTokDatabase) {

    private val messageDao: MessageDao = database.messageDao()

    private val notificationDao: NotificationDao = database.notificationDao()

    // User Session State Flow
    private val _currentUser = MutableStateFlow<UserProfile?>(null)
    val currentUser: StateFlow<UserProfile?> = _currentUser

    // --- Messages & Notifications ---

    suspend fun refreshMessages() {
        withContext(Dispatchers.IO) {
            try {
                // This is null when no user is signed in, and it is still passed on.
                val userId = _currentUser.value?.id
                // 1. Try to fetch all messages directly from messages.php
                val directMessages = com.tellemex.data.api.FishTokApiClient.fetchMessagesDirect(userId)
                
                // The inbox fallback runs only when the direct fetch returns an empty list. If the
                // direct fetch throws, control jumps to the catch and the fallback is skipped.
                if (directMessages.isNotEmpty()) {
                    Log.i("FishTokRepo", "Fetched ${directMessages.size} messages from messages.php")
                    messageDao.insertMessages(directMessages)
                } else {
                    // 2. Fallback to standard API service getInbox if direct is empty
                    val response = FishTokApiClient.apiService.getInbox("inbox")
                    if (response.isSuccessful && response.body() != null) {
                        val fetchedMessages = response.body()?.messages
                        if (!fetchedMessages.isNullOrEmpty()) {
                            messageDao.insertMessages(fetchedMessages)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d("FishTokRepo", "Message sync note: ${e.message}")
            }
        }
    }

    suspend fun sendMessage(
        fromUser: UserProfile,
        toUserId: Int,
        toUsername: String,
        text: String,
        listingId: Int? = null,
        listingTitle: String? = null,
    ): Any? = withContext(Dispatchers.IO) {
        sendMessageSuspend(fromUser, toUserId, toUsername, text, listingId, listingTitle)
    }

    fun getAllNotifications(): Flow<List<FishTokNotification>> = notificationDao.getAllNotifications()

    fun getUnreadNotificationCount(): Flow<Int> = notificationDao.getUnreadCount()

    suspend fun markNotificationsRead(): Any = withContext(Dispatchers.IO) {
        // Local read state is set before the server call, so it holds even when the server call
        // fails.
        notificationDao.markAllAsRead()
        // Also clear server notifications remotely
        try {
            FishTokApiClient.apiService.markServerNotificationsRead(
            )
        } catch (e: Exception) {}
    }

    suspend fun deleteNotification(id: Int) {
        withContext(Dispatchers.IO) {
            // The local row is removed first and stays removed even if the server call below
            // fails, since that failure is ignored.
            notificationDao.deleteNotificationById(id)
            // If it's a server ID (at least 1000000), notify the server too
            if (id >= 1000000) {
                try {
                    FishTokApiClient.apiService.deleteServerNotification(
                        serverId = id - 1000000
                    )
                } catch (e: Exception) {
                }
            }
        }
    }

    suspend fun clearAllNotifications(): Any = withContext(Dispatchers.IO) {
        // Local rows are cleared regardless of whether the server request below succeeds.
        notificationDao.deleteAllNotifications()
        // Also tell server to clear it
        try {
            FishTokApiClient.apiService.clearServerNotifications(
            )
        } catch (e: Exception) {}
    }
}
