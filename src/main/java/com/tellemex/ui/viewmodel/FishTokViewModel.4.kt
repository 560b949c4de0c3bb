package com.tellemex.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.repository.FishTokRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FishTokViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FishTokRepository(application)

    private val currentUser: StateFlow<UserProfile?> = repository.currentUser
    val selectedUserProfile = MutableStateFlow<UserProfile?>(null)
    val activeFollowList = MutableStateFlow<FollowListState?>(null)
    val callErrorMessage = MutableStateFlow<String?>(null)
    val videoUploading = MutableStateFlow(false)
    val videoUploadError = MutableStateFlow<String?>(null)
    fun uploadVideo(
        title: String,
        description: String,
        fishType: String,
        location: String,
        tags: List<String>,
        videoUri: Uri,
        customThumbnail: String? = null,
        customVideoUrl: String? = null,
        onSuccess: () -> Unit = {}
    ) {
        if (videoUploading.value) return
        val owner = currentUser.value
        if (owner == null) {
            videoUploadError.value = "Please sign in before uploading a video."
            callErrorMessage.value = videoUploadError.value
            return
        }
        // The flag is set before launching so that a second tap returns at the guard above. It is
        // cleared in finally on success, failure or cancellation.
        videoUploading.value = true
        videoUploadError.value = null
        viewModelScope.launch {
            try {
                repository.uploadVideo(title, description, fishType, location, tags, owner, videoUri, customThumbnail, customVideoUrl).getOrThrow()
                currentTab.value = AppTab.HOME
                callErrorMessage.value = "Your video was submitted. If review is required, it will appear after approval."
                onSuccess()
            } catch (cancel: kotlinx.coroutines.CancellationException) {
                throw cancel
            } catch (e: Exception) {
                // The message is capped at 180 characters, with a fallback when the exception has
                // none.
                val detail = e.message?.take(180) ?: "Check your connection and try again."
                videoUploadError.value = "Upload not confirmed. Check your profile before retrying. $detail"
                callErrorMessage.value = videoUploadError.value
            } finally {
                videoUploading.value = false
            }
        }
    }

    fun updateAppSettings(settings: UserAppSettings) = repository.updateAppSettings(settings)

    fun isUserFollowed(username: String): Boolean = repository.isUserFollowed(username)

    fun isUserOnline(username: String): Boolean = repository.isUserOnline(username)

    // Returns the expected follow state right away; the server result updates the selected profile later.
    fun toggleFollowUser(user: UserProfile): Boolean {
        val before = repository.isUserFollowed(user.username)
        viewModelScope.launch {
            val after = repository.toggleFollowById(user)
            // The count changes only if the server result differs from the starting state and the
            // same user is still selected. For example, unfollowing with 0 followers gives -1,
            // which is coerced to 0.
            if (after != before && selectedUserProfile.value?.id == user.id) {
                selectedUserProfile.value = user.copy(followers = (user.followers + if (after) 1 else -1).coerceAtLeast(0))
            }
        }
        // This is the expected state, the inverse of before, and not the server result.
        return !before
    }

    fun openOwnFollowList(showFollowers: Boolean) {
        viewModelScope.launch {
            repository.getOwnFollowUsers(showFollowers).onSuccess { users ->
                activeFollowList.value = FollowListState(if (showFollowers) "Followers" else "Following", users)
            }.onFailure { error ->
                callErrorMessage.value = error.message ?: "Unable to load this list."
            }
        }
    }

    fun closeFollowList() {
        activeFollowList.value = null
    }

    fun blockUser(username: String) {
        viewModelScope.launch {
            try {
                val profile = repository.getUserProfile(username) ?: error("User not found")
                val response = FishTokApiClient.apiService.changeUserBlock(
                    "block",
                    mapOf("user_id" to profile.id)
                )
                // A non-2xx status, a missing body, or success not being true are all treated as
                // failure.
                if (!response.isSuccessful || response.body()?.success != true) {
                    error("Block failed. Please retry.")
                }
                // The local mute is applied only after the server confirms the block.
                repository.muteUser(username)
                callErrorMessage.value = "User blocked from messaging and calling you. Their videos are hidden on this device."
            } catch (cancel: kotlinx.coroutines.CancellationException) {
                throw cancel
            } catch (e: Exception) {
                callErrorMessage.value = e.message ?: "Block failed."
            }
        }
    }

    fun isUserMuted(username: String): Boolean = repository.isUserMuted(username)

    fun muteUser(username: String) {
        repository.muteUser(username)
    }
}
