package com.tellemex.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.FishTokUrlHelper
import com.tellemex.data.local.UserDao
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.ProfileImageInput
import com.tellemex.data.model.UserProfile
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class FishTokRepository(
    private val context: Context,
    private val videoDao: VideoDao,
    private val userDao: UserDao
) {

    private val _currentUser = MutableStateFlow<UserProfile?>(null)

    // ========== PROFILE UPDATE ==========

    suspend fun updateProfile(
        displayName: String,
        bio: String,
        avatarUrl: String,
        coverUrl: String
    ): Any = withContext(Dispatchers.IO) {
        val user = _currentUser.value ?: throw IllegalStateException("Please sign in again.")
        val authToken = FishTokApiClient.getAuthToken() ?: throw IllegalStateException("Please sign in again.")
        // The length limit applies to the name before trimming; the trimmed name is what gets
        // sent.
        if (displayName.isBlank() || displayName.length > 100) {
            throw IllegalArgumentException("Enter a display name (up to 100 characters).")
        }
        if (bio.length > 10000) {
            throw IllegalArgumentException("Please shorten your bio.")
        }

        val publisher = MarketplacePublisher(context)
        // Uploads local content:// images; other values are normalised as network addresses.
        fun imageAddress(value: String, kind: String): String {
            // The sign-in is checked again before each image is handled, so a switch of account
            // during an earlier upload stops the update before anything more is sent under the old
            // token.
            if (FishTokApiClient.getAuthToken() != authToken) {
                throw IllegalStateException("Your sign-in changed. Reopen your profile.")
            }
            return if (value.startsWith("content://")) {
                publisher.uploadImage(Uri.parse(value), kind)
            } else {
                ProfileImageInput.networkAddress(value)
            }
        }

        val savedAvatarUrl = imageAddress(avatarUrl, kind = "avatar")
        val savedCoverUrl = imageAddress(coverUrl, kind = "cover")
        if (FishTokApiClient.getAuthToken() != authToken) {
            throw IllegalStateException("Your sign-in changed. Reopen your profile.")
        }
        val body = mapOf(
            "displayName" to displayName.trim(),
            "display_name" to displayName.trim(),
            "bio" to bio,
            "avatar" to savedAvatarUrl,
            "cover_image" to savedCoverUrl
        )
        var r = FishTokApiClient.apiService.updateProfilePut(body)
        // A 405 from the PUT call makes it retry once with updateProfile, after checking again
        // that the sign-in is unchanged.
        if (r.code() == 405) {
            if (FishTokApiClient.getAuthToken() != authToken) {
                throw IllegalStateException("Your sign-in changed. Reopen your profile.")
            }
            r = FishTokApiClient.apiService.updateProfile(body)
        }
        val resp = r.body()
        if (r.isSuccessful && resp?.isSuccessful() == true &&
            resp.error.isNullOrBlank() && resp.user != null
        ) {
            val updated = resp.user.toDomain()
            // A reply for a different user id, or a token changed while the call ran, is rejected
            // before anything is stored locally.
            if (updated.id != user.id || FishTokApiClient.getAuthToken() != authToken) {
                throw IllegalStateException("Your sign-in changed. Please sign in again.")
            }
            // The banner must come back as the resolved form of the address that was sent; any
            // other value counts as a failed save, even when the call succeeded.
            if (updated.coverImage != FishTokUrlHelper.resolveUrl(savedCoverUrl)) {
                throw IOException("The server did not confirm your banner change. Please report this profile storage error.")
            }
            persistUserSession(updated, authToken)
            // Once the server has saved the profile, a local cache failure is only logged.
            // Cancellation is rethrown so the coroutine can still stop.
            return@withContext try {
                userDao.insertUser(updated.copy())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w(TAG, "Profile saved remotely; user cache refresh required.")
            }
        }
        // Reached whenever any success check fails; the server's error text is used first, then
        // its message.
        throw IOException(
            resp?.error ?: resp?.message ?: "The server could not save your profile. Please try again."
        )
    }

    private suspend fun purgeOldDemoDataIfPresent() {
        try {
            val oldBackendUsernames = listOf(
                "alan_brooke_carp", "sussex_coastal_cams", "scottish_fly_angler",
                "dungeness_deep_sea", "pike_hunter_uk", "sea_bass_dave"
            )
            val legacyDemoUsernames = listOf(
                "pike_predator_uk", "guest_angler", "carp_master_uk",
                "sea_angler_dave", "trout_hunter", "predator_lures",
                "carp_queen", "thames_predator"
            )
            // Targeted purge only.
            videoDao.deleteVideosByUsernames(oldBackendUsernames + legacyDemoUsernames)
            userDao.deleteUsersByUsernames(oldBackendUsernames + legacyDemoUsernames)
        } catch (e: Exception) {
            // Best effort: a failed purge is ignored.
        }
    }

    private companion object {
        private const val TAG = "FishTokRepo"
    }
}
