package com.tellemex.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.ui.components.InAppBrowserRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the screens' UI state as StateFlows and forwards data actions to FishTokRepository. Work
 * runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
class FishTokViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = FishTokRepository(application)

    val currentUser: StateFlow<UserProfile?> = repository.currentUser
    private val currentTab = MutableStateFlow(AppTab.Feed)
    private val lakesMarketsSubTab = MutableStateFlow(LakesMarketsSubTab.Lakes)
    private val searchQuery = MutableStateFlow("")
    /**
     * These strings are the initial selections. The setters below store any string without
     * checking it.
     */
    private val selectedFishFilter = MutableStateFlow("All")
    private val selectedShopCategory = MutableStateFlow("All")
    private val selectedShopSort = MutableStateFlow("Newest first")
    private val selectedPriceRange = MutableStateFlow("Any price")
    private val activeInAppBrowser = MutableStateFlow<InAppBrowserRequest?>(null)
    private val activeCommentsVideo = MutableStateFlow<VideoPost?>(null)
    private val activeShareVideo = MutableStateFlow<VideoPost?>(null)
    private val activeShareListing = MutableStateFlow<MarketplaceListing?>(null)
    private val selectedUserProfile = MutableStateFlow<UserProfile?>(null)
    private val videoUploading = MutableStateFlow(false)
    private val videoUploadError = MutableStateFlow("")
    private val profileSaving = MutableStateFlow(false)

    fun refreshMessages() {
        viewModelScope.launch { repository.refreshMessages() }
    }

    fun selectTab(tab: AppTab) {
        currentTab.value = tab
    }

    fun selectLakesMarketsSubTab(subTab: LakesMarketsSubTab) {
        lakesMarketsSubTab.value = subTab
    }

    fun setSearchQuery(query: String) {
        searchQuery.value = query
    }

    fun selectFishFilter(fish: String) {
        selectedFishFilter.value = fish
    }

    fun selectShopCategory(category: String) {
        selectedShopCategory.value = category
    }

    fun selectShopSort(sort: String) {
        selectedShopSort.value = sort
    }

    fun selectPriceRange(range: String) {
        selectedPriceRange.value = range
    }

    fun toggleLike(video: VideoPost) {
        viewModelScope.launch { repository.toggleLike(video) }
    }

    fun toggleSave(video: VideoPost) {
        viewModelScope.launch { repository.toggleSave(video) }
    }

    fun toggleFollow(video: VideoPost) {
        viewModelScope.launch { repository.toggleFollow(video) }
    }

    fun openComments(video: VideoPost) {
        // The comments sheet is set before the refresh is launched, so it is shown without waiting
        // for the refresh.
        activeCommentsVideo.value = video
        viewModelScope.launch { repository.refreshCommentsForVideo(video.id) }
    }

    fun closeComments() {
        activeCommentsVideo.value = null
    }

    fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>> =
        repository.getCommentsForVideo(videoId)

    fun addComment(videoId: Int, text: String) {
        // Without a signed-in user the comment is dropped and nothing is launched.
        val user = currentUser.value ?: return
        viewModelScope.launch {
            repository.addComment(videoId, text, user)
        }
    }

    fun openShare(video: VideoPost) {
        activeShareVideo.value = video
    }

    fun closeShare() {
        // One close action clears both share targets, whichever of them was opened.
        activeShareVideo.value = null
        activeShareListing.value = null
    }

    fun openShareListing(listing: MarketplaceListing) {
        activeShareListing.value = listing
    }

    fun openBrowser(url: String, title: String? = null) {
        val trimmed = url.trim()
        // Blank or whitespace-only input opens nothing and leaves any open browser unchanged.
        if (trimmed.isBlank()) return
        // Addresses without a scheme are opened over HTTPS.
        val target = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "https://$trimmed"
        }
        // A null title stays null, and a given title is trimmed.
        activeInAppBrowser.value = InAppBrowserRequest(url = target, title = title?.trim())
    }

    fun openUploadStudio() {
        openFirstPartyStudio(FISHTOK_UPLOAD_URL, "FishTok Video Editor")
    }

    fun openLiveStudio() {
        openFirstPartyStudio(FISHTOK_LIVE_URL, "FishTok Live Studio")
    }

    // Hands the auth token and the signed-in user to the web studio page.
    private fun openFirstPartyStudio(url: String, title: String) {
        // With nobody signed in, the user JSON is null, but the auth token is still passed as
        // FishTokApiClient returns it.
        val user = currentUser.value
        val currentUserJson = user?.let {
            JSONObject().apply {
                put("id", it.id)
                put("username", it.username)
                put("display_name", it.displayName)
                put("email", it.email)
                put("avatar", it.avatar)
                put("role", it.role)
            }.toString()
        }
        activeInAppBrowser.value = InAppBrowserRequest(
            url,
            title,
            FishTokApiClient.getAuthToken(),
            currentUserJson,
        )
    }

    fun closeBrowser() {
        activeInAppBrowser.value = null
    }

    fun viewUserProfile(user: UserProfile) {
        selectedUserProfile.value = user
    }

    fun viewUserByUsername(username: String) {
        viewModelScope.launch {
            val profile = repository.getUserProfile(username)
            // A null result keeps whatever profile is already selected.
            if (profile != null) selectedUserProfile.value = profile
        }
    }

    fun closeUserProfile() {
        selectedUserProfile.value = null
    }

    fun refreshOwnProfile() {
        // No refresh is started while a profile save is in progress.
        if (profileSaving.value) return
        viewModelScope.launch {
            repository.refreshCurrentUserProfile()
        }
    }

    /**
     * Returns the mutable flow itself, so callers can also set its value.
     */
    fun getVideoUploading(): MutableStateFlow<Boolean> = videoUploading

    fun getVideoUploadError(): MutableStateFlow<String> = videoUploadError

    private companion object {
        private const val FISHTOK_LIVE_URL = "https://angler-app.example/live.html"
        private const val FISHTOK_UPLOAD_URL = "https://angler-app.example/upload.html"
    }
}
