package com.tellemex.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.AppDatabase
import com.tellemex.data.local.MessageDao
import com.tellemex.data.local.NotificationDao
import com.tellemex.data.local.UserDao
import com.tellemex.data.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Keeps the session in preferences, SecureSession, the database and an in-memory current user, so
 * logout must clear all four.
 */
class FishTokRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("FishTokPrefs", Context.MODE_PRIVATE)
    private val notificationDao: NotificationDao = AppDatabase.getDatabase(context).notificationDao()
    private val messageDao: MessageDao = AppDatabase.getDatabase(context).messageDao()
    private val userDao: UserDao = AppDatabase.getDatabase(context).userDao()
    private val secureSession = SecureSession(context)

    private val _currentUser = MutableStateFlow<UserProfile?>(null)

    /**
     * Does nothing if there is no current user or no token.
     */
    suspend fun refreshCurrentUserProfile() = withContext(Dispatchers.IO) {
        val user = _currentUser.value ?: return@withContext
        // The user and token are captured before the request so the check after it can detect a
        // logout or account switch.
        val requestToken = FishTokApiClient.authToken ?: return@withContext
        try {
            val remote = FishTokApiClient.apiService.getUserProfile("me", user.username)
            val remoteUser = remote.body()?.user?.toDomain()
            // Only apply the result if the session did not change while the request was running.
            if (
                remote.isSuccessful &&
                remoteUser != null &&
                remoteUser.id == user.id &&
                FishTokApiClient.authToken == requestToken &&
                _currentUser.value == user
            ) {
                // The stored session keeps the token that fetched this profile.
                val authenticatedRemoteUser = remoteUser.copy(authToken = requestToken)
                persistUserSession(authenticatedRemoteUser, requestToken)
                // The token is not written to the database.
                userDao.insertUser(authenticatedRemoteUser.copy(authToken = null))
            }
        } catch (_: Exception) {
            // Errors leave the current profile unchanged.
        }
    }

    suspend fun login(identifier: String, pass: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        performLogin(identifier, pass, this@FishTokRepository)
    }

    suspend fun register(username: String, email: String, pass: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        performRegister(username, email, pass, this@FishTokRepository)
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        secureSession.clear()
        messageDao.clearAllMessages()
        notificationDao.deleteAllNotifications()
        userDao.clearAllUsers()
        // clearUiState runs on the main thread while the rest of logout stays on IO.
        withContext(Dispatchers.Main) {
            clearUiState()
        }
        prefs.edit().apply {
            putBoolean("is_logged_in", false)
            remove("user_id")
            remove("username")
            remove("display_name")
            remove("email")
            remove("avatar")
            remove("cover_image")
            remove("bio")
            remove("followers")
            remove("following")
            remove("verified")
            remove("role")
            remove("auth_token")
            remove("saved_video_ids")
            remove("liked_video_ids")
            apply()
        }
        // Clearing the token and current user makes the session checks in an in-flight
        // refreshCurrentUserProfile fail, so it cannot write a profile back.
        FishTokApiClient.authToken = null
        _currentUser.value = null
    }
}
