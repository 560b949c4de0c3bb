package com.tellemex.data.repository

import android.content.SharedPreferences
import android.util.Log
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class FishTokRepository(
    private val videoDao: VideoDao,
    private val prefs: SharedPreferences,
    private val _currentUser: MutableStateFlow<UserProfile?>,
    private val _followedUsers: MutableStateFlow<Set<String>>,
) {
    /**
     * Refreshes the followed users and the saved and liked ids, then pulls the
     * "list" feed and stores it in the DAO. If that response is unusable, the
     * direct fallback endpoint is tried. On any error the local cache is kept.
     */
    suspend fun refreshVideos(): Unit = withContext(Dispatchers.IO) {
        try {
            // These must run before applyPersonalVideoStates, which reads the refreshed prefs and
            // followed set.
            refreshFollowedUsers()
            refreshSavedAndLikedIds()
            val resp = FishTokApiClient.apiService.getVideos(style = "list", limit = 50)
            val body = resp.body()
            // A 2xx reply with a non-blank error field still falls through to the direct endpoint.
            if (resp.isSuccessful && body != null && body.error.isNullOrBlank()) {
                val entities = applyPersonalVideoStates(body.list ?: emptyList())
                videoDao.replaceVideos(entities)
                Log.i("FishTokRepo", "Reconciled ${entities.size} videos from fishtok.org")
                return@withContext
            }

            val endpointEntities = FishTokApiClient.fetchVideosDirect()
            // An empty fallback result leaves the cached feed as is instead of replacing it with
            // nothing.
            if (endpointEntities.isEmpty()) {
                return@withContext
            }
            videoDao.replaceVideos(applyPersonalVideoStates(endpointEntities))
            Log.i("FishTokRepo", "Reconciled ${endpointEntities.size} videos from fallback endpoint")
        } catch (e: Exception) {
            Log.d("FishTokRepo", "Fallback to local cache for videos: ${e.message}")
        }
    }

    /**
     * Find the current liked state for a video in the cached feed, flip it
     * locally, persist it, and push the toggle upstream.
     */
    suspend fun toggleLike(video: VideoPost): Unit = withContext(Dispatchers.IO) {
        // The current state comes from the cached row, not from the passed-in object, so a stale
        // UI copy cannot flip it the wrong way. A video missing from the cache counts as not
        // liked.
        val cached = videoDao.getVideos().firstOrNull { it.id == video.id }?.isLiked ?: false
        val next = !cached
        videoDao.updateVideoLiked(video.id, next)
        updateStoredVideoId("liked_video_ids", video.id, next)
        // The cache and stored ids are written before this call, so if it throws, the local change
        // stays and the exception reaches the caller.
        FishTokApiClient.apiService.likeVideo(com.tellemex.data.api.LikeVideoRequest(video.id, next))
    }

    /**
     * Toggle the cached saved state, update the stored id set, and mirror
     * the state upstream.
     */
    suspend fun toggleSave(video: VideoPost): Unit = withContext(Dispatchers.IO) {
        val cached = videoDao.getVideos().firstOrNull { it.id == video.id }?.isSaved ?: false
        val next = !cached
        videoDao.updateVideoSaved(video.id, next)
        updateStoredVideoId("saved_video_ids", video.id, next)
        FishTokApiClient.apiService.saveVideo(com.tellemex.data.api.SaveVideoRequest(video.id, next))
    }

    private fun storedVideoIds(key: String): Set<Int> {
        // A missing key gives an empty set, and entries that are not integers are dropped.
        return prefs.getStringSet(key, emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }

    private fun updateStoredVideoId(key: String, videoId: Int, enabled: Boolean) {
        val updated = storedVideoIds(key)
            .toMutableSet()
            .also { ids ->
                if (enabled) ids += videoId else ids -= videoId
            }
        prefs.edit().putStringSet(key, updated.map { it.toString() }.toSet()).apply()
    }

    private fun applyPersonalVideoStates(videos: List<VideoPost>): List<VideoPost> {
        val savedIds = storedVideoIds("saved_video_ids")
        val likedIds = storedVideoIds("liked_video_ids")
        val followed = _followedUsers.value
        return videos.map { video ->
            video.copy(
                isSaved = savedIds.contains(video.id),
                isLiked = likedIds.contains(video.id),
                userFollowed = followed.contains(
                    video.username.trim().lowercase(Locale.ROOT).removePrefix("@"),
                ),
            )
        }
    }

    private suspend fun refreshFollowedUsers() {
        // With no signed-in user, the previous followed set is kept.
        if (_currentUser.value == null) return
        try {
            val resp = FishTokApiClient.apiService.getFollowingUsers()
            if (!resp.isSuccessful) return
            // A null body or list clears the followed set. Entries with a null username are
            // skipped.
            val usernames = resp.body()?.following
                ?.mapNotNull { it.username?.trim()?.lowercase(Locale.ROOT)?.removePrefix("@") }
                ?.toSet()
                .orEmpty()
            _followedUsers.value = usernames
            prefs.edit().putStringSet("followed_anglers", usernames).apply()
        } catch (e: Exception) {
            // Keep the previously known followed users.
        }
    }

    suspend fun getOwnFollowUsers(showFollowers: Boolean): Result<List<UserProfile>> = withContext(Dispatchers.IO) {
        loadOwnFollowUsers(showFollowers)
    }

    private suspend fun refreshSavedAndLikedIds() {
        if (_currentUser.value == null) return
        try {
            val savedResp = FishTokApiClient.apiService.getSavedVideoIds()
            if (savedResp.isSuccessful) {
                prefs.edit()
                    .putStringSet("saved_video_ids", savedResp.body()?.videoIds?.map { it.toString() }?.toSet().orEmpty())
                    .apply()
            }
            // Saved and liked are stored separately, so a failed liked request keeps the saved
            // update.
            val likedResp = FishTokApiClient.apiService.getLikedVideoIds()
            if (likedResp.isSuccessful) {
                prefs.edit()
                    .putStringSet("liked_video_ids", likedResp.body()?.videoIds?.map { it.toString() }?.toSet().orEmpty())
                    .apply()
            }
        } catch (e: Exception) {
            // Keep the locally stored ids.
        }
    }

    suspend fun toggleFollow(video: VideoPost): Unit = withContext(Dispatchers.IO) {
        toggleFollowOnIo(video)
    }
}
