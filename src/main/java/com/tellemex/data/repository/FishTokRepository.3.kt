package com.tellemex.data.repository

import android.content.SharedPreferences
import android.util.Log
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.ServerConfig
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FishTokRepository(
    private val videoDao: VideoDao,
    private val prefs: SharedPreferences
) {
    private val _serverConfig = MutableStateFlow(ServerConfig())
    private val _onlineUsernames = MutableStateFlow<Set<String>>(emptySet())
    private val _appSettings = MutableStateFlow(UserAppSettings())
    private val _mutedUsers = MutableStateFlow<Set<String>>(emptySet())

    fun isUserOnline(username: String): Boolean {
        // Sets hold names trimmed, lowercased and without a leading "@", so " @Ann " looks up
        // "ann".
        val u = username.trim().lowercase().removePrefix("@")
        return u in _onlineUsernames.value
    }

    suspend fun refreshOnlineUsers() {
        withContext(Dispatchers.IO) {
            try {
                val api = FishTokApiClient.apiService
                // The heartbeat goes first so this client is marked present before the list is
                // read.
                api.sendPresenceHeartbeat()
                val resp = api.getOnlineUsers()
                // On an HTTP error or an exception the previous set is kept; a null body clears
                // it.
                if (resp.isSuccessful) {
                    val names = resp.body()?.users?.mapNotNull { dto ->
                        dto.username?.trim()?.lowercase()?.removePrefix("@")
                    }?.toSet() ?: emptySet()
                    _onlineUsernames.value = names
                }
            } catch (_: Exception) { }
        }
    }

    // ── Follow list (local) ──
    private val _followedUsers = MutableStateFlow<Set<String>>(prefs.getStringSet("followed_anglers", emptySet())!!)

    fun toggleFollowUser(username: String, followingFromServer: Boolean? = null): Boolean {
        val uname = username.trim().lowercase().removePrefix("@")
        val current = _followedUsers.value.toMutableSet()
        // A server answer wins; with none, the local state is flipped.
        val nowFollowing = followingFromServer ?: !current.contains(uname)
        if (nowFollowing) current.add(uname) else current.remove(uname)
        _followedUsers.value = current
        // A new set is stored rather than the one read from prefs.
        prefs.edit().putStringSet("followed_anglers", current).apply()
        // Mirror the new follow state onto the cached videos of this user
        CoroutineScope(Dispatchers.IO).launch {
            try {
                videoDao.getAllVideosList().forEach { v ->
                    if (v.username.equals(uname, ignoreCase = true)) videoDao.updateVideo(v.copy(isFollowing = nowFollowing))
                }
            } catch (_: Exception) { }
        }
        return nowFollowing
    }

    suspend fun toggleFollowById(user: UserProfile): Boolean = withContext(Dispatchers.IO) {
        val api = FishTokApiClient.apiService
        // Exceptions from this call are not caught and reach the caller.
        val resp = api.toggleFollow(user.id)
        if (resp.isSuccessful) {
            // A missing body counts as not following.
            resp.body()?.isFollowing ?: false
        } else false
    }

    fun isUserMuted(username: String): Boolean {
        val u = username.trim().lowercase().removePrefix("@")
        return u in _mutedUsers.value
    }

    fun muteUser(username: String) {
        val u = username.trim().lowercase().removePrefix("@")
        // A blank name would match no user, so it is not stored.
        if (u.isBlank()) return
        val next = _mutedUsers.value.toMutableSet().apply { add(u) }
        _mutedUsers.value = next
        updateAppSettings(_appSettings.value.copy(mutedUsers = next.toList()))
    }

    fun unmuteUser(username: String) {
        val u = username.trim().lowercase().removePrefix("@")
        val next = _mutedUsers.value.toMutableSet().apply { remove(u) }
        _mutedUsers.value = next
        updateAppSettings(_appSettings.value.copy(mutedUsers = next.toList()))
    }

    // Server config
    suspend fun fetchServerConfig(): Any = withContext(Dispatchers.IO) {
        try {
            val api = FishTokApiClient.apiService
            val resp = api.getServerConfig()
            // When the call fails or has no body, the current config stays.
            if (resp.isSuccessful && resp.body() != null) {
                _serverConfig.value = resp.body()!!
            }
            api.getEnvConfig()
        } catch (e: Exception) {
            Log.d("FishTokRepo", "Using server config: ${e.message}")
        }
    }

    fun getAllVideos(): Flow<List<VideoPost>> = videoDao.getAllVideos()
}
