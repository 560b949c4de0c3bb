/*
 * Holds the app's screen state as flows and runs the background work behind it. The enums and
 * small data classes describe tabs, call state and list dialogs. FishTokViewModel exposes
 * repository data as StateFlows, plus many MutableStateFlows that the UI reads and the methods
 * below write. On creation it launches four endless polling loops that live until viewModelScope
 * is cancelled. Most user actions launch a coroutine that calls the repository, then either update
 * a flow or write text into callErrorMessage, which carries confirmations as well as errors. Calls
 * and live streams run timer and polling coroutines only while their dialog or viewer flow still
 * holds the matching value, so clearing that flow is what stops them.
 */
package com.tellemex.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.CallSession
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.ListingDraft
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.TideStation
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.live.FishTokLiveKitManager
import com.tellemex.notification.FishTokSoundManager
import com.tellemex.ui.components.InAppBrowserRequest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

/**
 * Top-level tabs held in currentTab; label is the text shown for each tab. selectTab sets the tab,
 * and uploadVideo and logout reset it to HOME.
 */
enum class AppTab(val label: String) {
    HOME("Home"), DISCOVER("Discover"), CREATE("Create"), ROD_LICENCE("Licence"), SHOP("Shop"), MESSAGES("Messages"), PROFILE("Profile")
}

// Discover: the search view or the lakes / markets views; these: venue radar, UK map, tides.
enum class DiscoverSubTab(val label: String) { DISCOVER("Discover"), LAKES_MARKETS("Lakes & Markets") }

/**
 * Views under the Lakes & Markets part of Discover, held in lakesMarketsSubTab, which starts at
 * LAKES.
 */
enum class LakesMarketsSubTab(val label: String) { LAKES("Lakes"), MARKETS("Markets"), MAP("UK Map"), TIDES("Tides") }

/**
 * Contents of the follow-list dialog. openOwnFollowList sets the title to "Followers" or
 * "Following" to match the list it loaded, and a null activeFollowList means the dialog is closed.
 */
data class FollowListState(val title: String, val users: List<UserProfile>)

/**
 * One call as the UI sees it. The same shape is used for the ringing incoming call and for the
 * open call dialog. callId stays null on an outgoing call until the server returns a session.
 * durationSeconds is advanced only by startCallTimer, and the toggle methods only flip these
 * flags.
 */
data class CallState(
    val otherUsername: String,
    val otherAvatar: String = "",
    val isVideo: Boolean,
    val durationSeconds: Int = 0,
    val isMuted: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val isVideoEnabled: Boolean = true,
    val isFrontCamera: Boolean = true,
    val isRinging: Boolean = false,
    val callId: String? = null,
    val isOutgoing: Boolean = false,
    val isIncoming: Boolean = false
)

/**
 * Top-level screens; _appScreen starts at LOGIN.
 */
enum class AppScreen {
    LOGIN,
    SIGNUP,
    ONBOARDING,
    MAIN,
    CALL_ACTIVE,
    INCOMING_CALL
}

/**
 * Main sections tracked by _mainTab, which starts at FEED.
 */
enum class MainTab {
    FEED,
    MESSAGES,
    PROFILE
}

/**
 * Layout choice for the feed and the profile grid, each starting at GRID.
 */
enum class ViewMode {
    GRID, LIST
}

data class ToastMessage(
    val id: Long,
    val title: String,
    val body: String
)

/**
 * Main view model holding the app's UI state, fed from [FishTokRepository].
 */
class FishTokViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each view model builds its own repository, and all data flows below come from it. It is
     * internal so other code in the module can reach it through the view model.
     */
    internal val repository = FishTokRepository(application)
    /**
     * Manages the live broadcast connection. startLiveStream, joinLiveStream, stopLiveStream,
     * leaveLiveStream, toggleMic and attachLivePreview all go through this one instance, so only
     * one live session is driven at a time.
     */
    private val liveKit = FishTokLiveKitManager(application)

    val currentTab = MutableStateFlow(AppTab.HOME)
    val lakesMarketsSubTab = MutableStateFlow(LakesMarketsSubTab.LAKES)
    val discoverSubTab = MutableStateFlow(DiscoverSubTab.DISCOVER)

    /**
     * WhileSubscribed(5000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so a quick resubscribe, such as a screen rotation, does not restart it.
     * Collectors see emptyList until the first value arrives.
     */
    val videos: StateFlow<List<VideoPost>> = repository.getAllVideos()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * These repository values are already StateFlows, so they are passed through without stateIn.
     */
    val topAnglers: StateFlow<List<UserProfile>> = repository.topAnglers
    val liveStreams: StateFlow<List<LiveStream>> = repository.liveStreams

    /**
     * Updated on the server side by startPresencePolling every 30 seconds; starts as an empty set.
     */
    val onlineUsernames: StateFlow<Set<String>> = repository.onlineUsernames
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    val allUsers: StateFlow<List<UserProfile>> = repository.getAllUsers()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val marketplaceListings: StateFlow<List<MarketplaceListing>> = repository.getAllListings()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val lakes: StateFlow<List<LakeSpot>> = repository.getAllLakes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val markets: StateFlow<List<FishMarket>> = repository.getAllMarkets()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val messages: StateFlow<List<DirectMessage>> = repository.getAllMessages()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val notifications: StateFlow<List<FishTokNotification>> = repository.getAllNotifications()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts at 0 until the repository count flow emits.
     */
    val unreadNotificationCount: StateFlow<Int> = repository.getUnreadNotificationCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * The signed-in user, or null when signed out. Uploads, listings, comments, messages and
     * incoming-call polling all check this first and stop when it is null.
     */
    val currentUser: StateFlow<UserProfile?> = repository.currentUser
    val appSettings: StateFlow<UserAppSettings> = repository.appSettings
    val followedUsers: StateFlow<Set<String>> = repository.followedUsers
    val mutedUsers: StateFlow<Set<String>> = repository.mutedUsers
    /**
     * Assumed online (true) until the repository's connectivity flow emits.
     */
    val isOnline: StateFlow<Boolean> = repository.isOnline
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * Search and shop filters hold plain strings; "all" and "featured" are the starting values the
     * UI compares against.
     */
    val searchQuery = MutableStateFlow("")
    val selectedFishFilter = MutableStateFlow("all")
    val selectedShopCategory = MutableStateFlow("all")
    val selectedShopSort = MutableStateFlow("featured")
    val selectedPriceRange = MutableStateFlow("all")
    /**
     * Single slot for the in-app browser. openBrowser, both studio pages, and started or accepted
     * calls all write here, so opening one replaces any page already shown. endCall and the
     * call-status monitor clear it.
     */
    val activeInAppBrowser = MutableStateFlow<InAppBrowserRequest?>(null)
    /**
     * Each nullable or boolean below is one overlay: a non-null or true value means it is open,
     * and closing it means writing null or false back. logout resets most of them.
     */
    val activeCommentsVideo = MutableStateFlow<VideoPost?>(null)
    val activeShareVideo = MutableStateFlow<VideoPost?>(null)
    val activeShareListing = MutableStateFlow<MarketplaceListing?>(null)
    val activeProductDetail = MutableStateFlow<MarketplaceListing?>(null)
    val activeContactSeller = MutableStateFlow<MarketplaceListing?>(null)
    val activeLakeDetail = MutableStateFlow<LakeSpot?>(null)
    val activeMarketDetail = MutableStateFlow<FishMarket?>(null)
    val activeAuthDialog = MutableStateFlow(false)
    val activeNotificationCenter = MutableStateFlow(false)
    val activeAddListingDialog = MutableStateFlow(false)
    val activeEditProfileDialog = MutableStateFlow(false)
    val activeSettingsDialog = MutableStateFlow(false)
    val selectedUserProfile = MutableStateFlow<UserProfile?>(null)
    val activeFollowList = MutableStateFlow<FollowListState?>(null)

    // Auth States
    val isAuthLoading = MutableStateFlow(false)
    val authErrorMessage = MutableStateFlow<String?>(null)
    val authSuccessMessage = MutableStateFlow<String?>(null)
    val activeChatUser = MutableStateFlow<UserProfile?>(null)
    /**
     * activeCallDialog is the call in progress, outgoing or answered. activeIncomingCall is a
     * ringing call not yet accepted. Incoming polling pauses while activeCallDialog is non-null.
     */
    val activeCallDialog = MutableStateFlow<CallState?>(null)
    val activeIncomingCall = MutableStateFlow<CallState?>(null)
    /**
     * Server id of the stream this device is broadcasting. It is set only after the connection
     * succeeds and is cleared by stopLiveStream.
     */
    private var activeLiveStreamId: Int? = null
    /**
     * Id of the incoming call currently shown; set and cleared together with activeIncomingCall.
     */
    private var lastIncomingCallId: String? = null
    /**
     * liveTimerJob counts broadcast seconds and liveViewerJob refreshes the watched stream's
     * viewer count. Each is cancelled before a new one starts, so two never count at once.
     */
    private var liveTimerJob: Job? = null
    private var liveViewerJob: Job? = null
    // Polls the status of the outgoing call currently ringing
    private var outgoingCallStatusJob: Job? = null
    /**
     * Shared message channel for the UI. Errors and success notices (upload submitted, user
     * blocked, profile saved) are both written here, and a later write replaces an earlier one.
     */
    val callErrorMessage = MutableStateFlow<String?>(null)
    // Live Broadcast Streams Section
    val isLiveStreaming = MutableStateFlow(false)
    val liveStreamTitle = MutableStateFlow("")
    val liveStreamFishType = MutableStateFlow("Bass")
    val liveStreamViewers = MutableStateFlow(0)
    val liveStreamLikes = MutableStateFlow(0)
    val liveStreamElapsedSeconds = MutableStateFlow(0)
    val selectedLiveFilter = MutableStateFlow("None")
    val isMicMuted = MutableStateFlow(false)
    val isFrontCamera = MutableStateFlow(true)
    /**
     * Live chat lines as "username: text". They are kept only in memory and reset when a broadcast
     * starts or a stream is joined.
     */
    val liveComments = MutableStateFlow<List<String>>(emptyList())
    /**
     * The stream being watched, or null. joinLiveStream refuses to start while this is set or
     * while broadcasting.
     */
    val activeLiveViewer = MutableStateFlow<LiveStream?>(null)

    // Navigation Flow State
    private val _appScreen = MutableStateFlow(AppScreen.LOGIN)
    val appScreen: StateFlow<AppScreen> = _appScreen

    private val _mainTab = MutableStateFlow(MainTab.FEED)
    val mainTab: StateFlow<MainTab> = _mainTab

    // Authentication Forms
    private val _loginUsername = MutableStateFlow("")
    val loginUsername: StateFlow<String> = _loginUsername
    private val _loginPassword = MutableStateFlow("")
    val loginPassword: StateFlow<String> = _loginPassword

    private val _signupFullName = MutableStateFlow("")
    val signupFullName: StateFlow<String> = _signupFullName
    private val _signupUsername = MutableStateFlow("")
    val signupUsername: StateFlow<String> = _signupUsername
    private val _signupEmail = MutableStateFlow("")
    val signupEmail: StateFlow<String> = _signupEmail
    private val _signupPassword = MutableStateFlow("")
    val signupPassword: StateFlow<String> = _signupPassword

    private val _authLoading = MutableStateFlow(false)
    val authLoading: StateFlow<Boolean> = _authLoading
    private val _authError   = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError
    private val _onboardingError = MutableStateFlow<String?>(null)

    /**
     * Holds a copy of the password entered at sign-up, read through lastSignupPassword.
     */
    private val _lastSignupPassword = MutableStateFlow("")
    val lastSignupPassword: StateFlow<String> = _lastSignupPassword

    // Feed State
    private val _selectedCategory = MutableStateFlow("All")
    val selectedCategory: StateFlow<String> = _selectedCategory

    private val _feedViewMode = MutableStateFlow(ViewMode.GRID)
    val feedViewMode: StateFlow<ViewMode> = _feedViewMode
    private val _highlightColor = MutableStateFlow("yellow")
    val highlightColor: StateFlow<String> = _highlightColor

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    // My Profile State
    private val _myProfile = MutableStateFlow<UserProfile?>(null)
    val myProfile: StateFlow<UserProfile?> = _myProfile

    private val _profileViewMode = MutableStateFlow(ViewMode.GRID)
    val profileViewMode: StateFlow<ViewMode> = _profileViewMode

    private val _editFullName = MutableStateFlow("")
    val editFullName: StateFlow<String> = _editFullName
    private val _editBio = MutableStateFlow("")
    val editBio: StateFlow<String> = _editBio

    private val _notificationSettingsStatus = MutableStateFlow<String?>(null)
    val notificationSettingsStatus: StateFlow<String?> = _notificationSettingsStatus

    // Message Autocomplete (@ triggers)
    private val _mentionSuggestions = MutableStateFlow<List<Pair<String, String?>>>(emptyList())
    val mentionSuggestions: StateFlow<List<Pair<String, String?>>> = _mentionSuggestions

    // Call state
    private val _incomingCall = MutableStateFlow<CallSession?>(null)
    val incomingCall: StateFlow<CallSession?> = _incomingCall

    private val _activeEditProfile = MutableStateFlow(false)
    /**
     * Id of the last muted caller's call that handleMutedCall ended, so a call seen again on later
     * polls is not ended twice.
     */
    private var lastMutedCallId: String? = null

    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so the fields
     * declared below this block do not exist yet when it runs. viewModelScope dispatches on
     * Main.immediate, so these coroutines can start running before the constructor finishes. Code
     * in these loops should read only properties declared above this block.
     */
    init {
        refreshAllData()
        startIncomingCallPolling()
        startPresencePolling()
        startServerNotificationPolling()
        startFeedAndLivePolling()
    }

    // Upload and save feedback states
    private val videoUploading = MutableStateFlow(false)
    private val videoUploadError = MutableStateFlow<String?>(null)
    val listingSaving = MutableStateFlow(false)
    val listingError = MutableStateFlow<String?>(null)
    val profileSaving = MutableStateFlow(false)
    val profileSaveError = MutableStateFlow<String?>(null)

    /**
     * Runs the steps one after another in a single coroutine, so each repository call waits for
     * the one before it.
     */
    fun triggerBackgroundSync() {
        viewModelScope.launch {
            repository.syncManager.triggerImmediateSync()
            repository.refreshVideos()
            repository.refreshMarketplace()
            repository.fetchTopCreators()
        }
    }

    fun refreshVideos() {
        viewModelScope.launch {
            repository.refreshVideos()
        }
    }

    // Refreshes the video feed and live streams every 30 seconds.
    private fun startFeedAndLivePolling() {
        viewModelScope.launch {
            repository.refreshVideos()
            while (true) {
                repository.fetchLiveStreams()
                kotlinx.coroutines.delay(30_000L)
                repository.refreshVideos()
            }
        }
    }
    
    // Background polling for online user presence. Runs every 30 seconds.
    private fun startPresencePolling() {
        viewModelScope.launch {
            while (true) {
                repository.refreshOnlineUsers()
                kotlinx.coroutines.delay(30_000L)
            }
        }
    }
    
    // Background polling for server-side notifications. Runs every 15 seconds.
    private fun startServerNotificationPolling() {
        viewModelScope.launch {
            while (true) {
                repository.refreshServerNotifications()
                kotlinx.coroutines.delay(15_000L)
            }
        }
    }

    // Background polling loop for checking incoming calls every 3 seconds
    private fun startIncomingCallPolling() {
        viewModelScope.launch {
            while (true) {
                val me = currentUser.value
                if (me != null && activeCallDialog.value == null) {
                    val cleanMe = me.username.trim().removePrefix("@").lowercase()
                    val active = repository.getActiveCalls()
                    val targetCall = active.find { 
                        it.toUser.trim().removePrefix("@").lowercase() == cleanMe && 
                        it.status == "ringing" && 
                        it.fromUser.trim().removePrefix("@").lowercase() != cleanMe
                    }
                    // A muted caller's call is handed to its own coroutine, so this loop keeps its
                    // 3-second rhythm while the end request is in flight. Such a call never rings.
                    if (targetCall != null && repository.isUserMuted(targetCall.fromUser)) {
                        viewModelScope.launch {
                            handleMutedCall(targetCall)
                        }
                    } else if (targetCall != null && activeIncomingCall.value == null) {
                        lastIncomingCallId = targetCall.callId
                        activeIncomingCall.value = CallState(
                            otherUsername = targetCall.fromUser,
                            isRinging = true,
                            isVideo = targetCall.isVideo,
                            durationSeconds = 0,
                            isMuted = false,
                            isVideoEnabled = targetCall.isVideo,
                            isIncoming = true,
                            callId = targetCall.callId
                        )
                        FishTokSoundManager.startRinging(getApplication())
                    } else if (targetCall == null && activeIncomingCall.value != null) {
                        activeIncomingCall.value = null
                        lastIncomingCallId = null
                        FishTokSoundManager.stopRinging()
                    }
                }
                kotlinx.coroutines.delay(3_000L)
            }
        }
    }

    /**
     * One sequential pass over every repository source. It is used at start-up and can be called
     * again to reload everything.
     */
    fun refreshAllData() {
        viewModelScope.launch {
            repository.refreshVideos()
            repository.fetchTopCreators()
            repository.refreshMarketplace()
            repository.fetchLiveStreams()
            repository.refreshMessages()
            repository.refreshServerNotifications()
        }
    }

    // A ringing call from a muted user is ended without ringing, once per call.
    private suspend fun handleMutedCall(call: CallSession) {
        if (call.callId == lastMutedCallId) return
        lastMutedCallId = call.callId
        repository.endCall(call.callId)
    }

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

    /**
     * These toggles fire and forget; the result reaches the UI only through the repository's
     * flows.
     */
    fun toggleLike(video: VideoPost) {
        viewModelScope.launch { repository.toggleLike(video) }
    }

    fun toggleSave(video: VideoPost) {
        viewModelScope.launch { repository.toggleSave(video) }
    }

    fun toggleFollow(video: VideoPost) {
        viewModelScope.launch { repository.toggleFollow(video) }
    }

    /**
     * The sheet opens at once with whatever comments are stored locally, then a server refresh
     * updates the flow from getCommentsForVideo.
     */
    fun openComments(video: VideoPost) {
        activeCommentsVideo.value = video
        viewModelScope.launch { repository.refreshCommentsForVideo(video.id) }
    }

    fun closeComments() {
        activeCommentsVideo.value = null
    }

    fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>> =
        repository.getCommentsForVideo(videoId)

    /**
     * Does nothing when signed out, because the comment needs the user as its author.
     */
    fun addComment(videoId: Int, text: String) {
        val user = currentUser.value ?: return
        viewModelScope.launch {
            repository.addComment(videoId, text, user)
        }
    }

    fun openShare(video: VideoPost) {
        activeShareVideo.value = video
    }

    /**
     * Video and listing sharing use one share sheet, so closing it clears both targets.
     */
    fun closeShare() {
        activeShareVideo.value = null
        activeShareListing.value = null
    }

    fun openShareListing(listing: MarketplaceListing) {
        activeShareListing.value = listing
    }

    fun openBrowser(url: String, title: String? = null) {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return
        // Addresses without a scheme are opened over HTTPS.
        val target = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "https://$trimmed"
        }
        activeInAppBrowser.value = InAppBrowserRequest(url = target, title = title?.trim())
    }

    /**
     * Both studio openers pass a fixed page address and title to openFirstPartyStudio.
     */
    fun openUploadStudio() {
        openFirstPartyStudio(FISHTOK_UPLOAD_URL, "FishTok Video Editor")
    }

    fun openLiveStudio() {
        openFirstPartyStudio(FISHTOK_LIVE_URL, "FishTok Live Studio")
    }

    // Hands the auth token and the signed-in user to the web studio page.
    private fun openFirstPartyStudio(url: String, title: String) {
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
            FishTokApiClient.authToken,
            currentUserJson,
        )
    }

    fun closeBrowser() {
        activeInAppBrowser.value = null
    }

    fun viewUserProfile(user: UserProfile) {
        selectedUserProfile.value = user
    }

    /**
     * Fetches the profile by name. A null result leaves the current selection unchanged instead of
     * closing it.
     */
    fun viewUserByUsername(username: String) {
        viewModelScope.launch {
            val profile = repository.getUserProfile(username)
            if (profile != null) selectedUserProfile.value = profile
        }
    }

    fun closeUserProfile() {
        selectedUserProfile.value = null
    }

    /**
     * Skipped while profileSaving is true, so a refresh does not run alongside an update.
     */
    fun refreshOwnProfile() {
        if (profileSaving.value) return
        viewModelScope.launch {
            repository.refreshCurrentUserProfile()
        }
    }

    /**
     * These getters return the mutable flows themselves, so callers can also write to them.
     */
    fun getVideoUploading(): MutableStateFlow<Boolean> = videoUploading

    fun getVideoUploadError(): MutableStateFlow<String?> = videoUploadError

    /**
     * A second call while an upload is running is ignored. Signed-out users get the error both
     * here and in callErrorMessage. getOrThrow turns a failed Result into the catch path. The
     * server message is cut to 180 characters, and finally always clears the uploading flag.
     */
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
            // The server's answer becomes the local follow state, which the next toggle starts from.
            repository.toggleFollowUser(user.username, after)
            // The count is derived from the user passed in, not from the profile currently shown,
            // and only applies when that profile is still the one open.
            if (after != before && selectedUserProfile.value?.id == user.id) {
                selectedUserProfile.value = user.copy(followers = (user.followers + if (after) 1 else -1).coerceAtLeast(0))
            }
        }
        return !before
    }

    /**
     * Loads the signed-in user's followers (true) or following (false). The dialog opens only
     * after the list loads; a failure writes a message instead.
     */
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

    /**
     * The server block must succeed before the local mute is applied, so a failed request leaves
     * local state unchanged. error() throws IllegalStateException, which the generic catch turns
     * into the message shown.
     */
    fun blockUser(username: String) {
        viewModelScope.launch {
            try {
                val profile = repository.getUserProfile(username) ?: error("User not found")
                val response = FishTokApiClient.apiService.changeUserBlock(
                    "block",
                    mapOf("user_id" to profile.id)
                )
                if (!response.isSuccessful || response.body()?.success != true) {
                    error("Block failed. Please retry.")
                }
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

    /**
     * Local only: unlike blockUser, no server request is made.
     */
    fun muteUser(username: String) {
        repository.muteUser(username)
    }

    /**
     * Mirror of blockUser: the server unblock must succeed first, and only then is the local mute
     * removed, so a failure keeps the user muted here.
     */
    fun unmuteUser(username: String) {
        viewModelScope.launch {
            try {
                val profile = repository.getUserProfile(username)
                    ?: error("User not found")

                val response = FishTokApiClient.apiService.changeUserBlock(
                    "unblock",
                    mapOf("user_id" to profile.id)
                )

                if (!response.isSuccessful || response.body()?.success != true) {
                    error("Unblock failed. Please retry.")
                }

                repository.unmuteUser(username)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                callErrorMessage.value = failure.message ?: "Unblock failed."
            }
        }
    }

    /**
     * onDeleted runs only after the repository reports success; a failure goes to
     * callErrorMessage.
     */
    fun deleteVideo(videoId: Int, onDeleted: () -> Unit = {}) {
        viewModelScope.launch {
            repository.deleteVideo(videoId)
                .onSuccess { onDeleted() }
                .onFailure { error ->
                    callErrorMessage.value = error.message ?: "Unable to delete this video."
                }
        }
    }

    /**
     * Three steps run in order: create the stream on the server, fetch a connection token for it,
     * then connect. A blank title becomes "UK Fishing Live Session". Local broadcast state is
     * reset and shown only after the connection succeeds.
     */
    fun startLiveStream(
        title: String,
        fishType: String
    ) {
        viewModelScope.launch {
            val safeTitle = title.ifBlank { "UK Fishing Live Session" }

            repository.startLiveStream(
                title = safeTitle,
                location = "UK Waters",
                targetFish = fishType
            ).onSuccess { streamId ->
                repository.getLiveKitToken(streamId).onSuccess { token ->
                    liveKit.start(
                        serverUrl = token.url!!,
                        token = token.token!!
                    ).onSuccess {
                        activeLiveStreamId = streamId
                        liveStreamTitle.value = safeTitle
                        liveStreamFishType.value = fishType
                        liveStreamViewers.value = 0
                        liveStreamLikes.value = 0
                        liveStreamElapsedSeconds.value = 0
                        liveComments.value = emptyList()
                        isLiveStreaming.value = true

                        // Any earlier timer is cancelled first so two loops do not both add
                        // seconds. The loop stops on the first tick after isLiveStreaming turns
                        // false.
                        liveTimerJob?.cancel()
                        liveTimerJob = viewModelScope.launch {
                            while (isLiveStreaming.value) {
                                delay(1_000)
                                liveStreamElapsedSeconds.value += 1
                            }
                        }
                    }.onFailure { error ->
                        // Close the stream that was opened on the server before reporting.
                        repository.endLiveStream(streamId, 0)
                        callErrorMessage.value = error.message ?: "Unable to connect to FishTok Live."
                    }
                }.onFailure { error ->
                    repository.endLiveStream(streamId, 0)
                    callErrorMessage.value = error.message ?: "Unable to authorise FishTok Live."
                }
            }.onFailure { error ->
                callErrorMessage.value = error.message ?: "Unable to start the live stream."
            }
        }
    }

    /**
     * The flag is cleared first so the timer loop also stops on its own. The stream id is captured
     * by let before being cleared, then the live list is fetched again so the ended stream drops
     * out.
     */
    fun stopLiveStream() {
        isLiveStreaming.value = false
        liveTimerJob?.cancel()
        liveTimerJob = null
        liveKit.stop()
        activeLiveStreamId?.let { liveStreamId ->
            viewModelScope.launch {
                repository.endLiveStream(liveStreamId, liveStreamViewers.value)
            }
        }
        activeLiveStreamId = null
        viewModelScope.launch {
            repository.fetchLiveStreams()
        }
    }

    /**
     * Only posts marked live can be joined, and not while broadcasting or already watching. The
     * feed post's id becomes the stream id used to request the token.
     */
    fun joinLiveStream(video: VideoPost) {
        if (!video.isLive || isLiveStreaming.value || activeLiveViewer.value != null) return
        // Build a live stream entry from the feed post, leaving the remaining fields at their defaults.
        joinLiveStream(
            LiveStream(
                video.id,
                video.userId,
                video.username,
                video.userAvatar,
                video.title,
                video.location,
                video.fishType,
                video.views,
                thumbnail = video.thumbnailUrl,
            ),
        )
    }

    /**
     * Only one live session at a time: nothing happens while broadcasting or already watching.
     * Viewer state changes only after the token fetch and the connection both succeed.
     */
    fun joinLiveStream(stream: LiveStream) {
        if (isLiveStreaming.value || activeLiveViewer.value != null) return
        viewModelScope.launch {
            repository.getLiveKitToken(stream.id).onSuccess { token ->
                liveKit.join(token.url!!, token.token!!).onSuccess {
                    // A new stream starts without the last one's likes and comments.
                    liveStreamLikes.value = 0
                    liveComments.value = emptyList()
                    activeLiveViewer.value = stream
                    liveViewerJob?.cancel()
                    liveViewerJob = viewModelScope.launch {
                        // The count starts as a random value from 60 to 860, inclusive. It is
                        // replaced by the server's figure after the first 10-second poll in
                        // watchLiveViewers and stays as the fallback when the stream is missing
                        // from the list.
                        val initialViewers = (60..860).random()
                        liveStreamViewers.value = initialViewers
                        // Re-reads the watched stream in case the user already left; if so, the
                        // job ends here.
                        val viewer = activeLiveViewer.value ?: return@launch
                        watchLiveViewers(
                            streamId = viewer.id,
                            playbackId = viewer.playbackId ?: viewer.id,
                            fallbackViewers = initialViewers,
                        )
                    }
                }.onFailure { error ->
                    callErrorMessage.value = error.message ?: "Unable to join this live stream."
                }
            }.onFailure { error ->
                callErrorMessage.value = error.message ?: "This live stream is no longer available."
            }
        }
    }

    // Follows the watched stream's viewer count from the server's live list until it is left.
    private suspend fun watchLiveViewers(streamId: Int, playbackId: Int, fallbackViewers: Int) {
        while (activeLiveViewer.value?.id == streamId) {
            delay(10_000L)
            repository.fetchLiveStreams()
            val stream = repository.liveStreams.value.firstOrNull { it.id == streamId || it.playbackId == playbackId }
            liveStreamViewers.value = stream?.viewers ?: fallbackViewers
        }
    }

    /**
     * Clears the viewer job and the watched stream before stopping the connection. A non-null
     * message is shown, for example to explain why the stream closed.
     */
    fun leaveLiveStream(message: String? = null) {
        liveViewerJob?.cancel()
        liveViewerJob = null
        activeLiveViewer.value = null
        liveKit.stop()
        message?.let { callErrorMessage.value = it }
    }

    /**
     * Counts likes on this device only; no server call is made.
     */
    fun addLiveStreamLike() {
        liveStreamLikes.value++
    }

    /**
     * Blank text is ignored. Lines are appended to the local list with the username, or "You" when
     * signed out, for example "anna: nice pike".
     */
    fun postLiveComment(text: String) {
        if (text.isBlank()) return
        val user = currentUser.value?.username ?: "You"
        liveComments.value = liveComments.value + "$user: $text"
    }

    fun addLiveComment(text: String) = postLiveComment(text)

    /**
     * The flag is flipped first, and the coroutine then applies whatever value the flag holds when
     * it runs.
     */
    fun toggleMic() {
        isMicMuted.value = !isMicMuted.value
        viewModelScope.launch {
            liveKit.setMicrophoneMuted(isMicMuted.value)
        }
    }

    fun attachLivePreview(renderer: SurfaceViewRenderer) {
        liveKit.attachRenderer(renderer)
    }

    /**
     * Only the flag changes here; no camera call is made in this method.
     */
    fun flipCamera() {
        isFrontCamera.value = !isFrontCamera.value
    }

    fun setLiveFilter(filter: String) {
        selectedLiveFilter.value = filter
    }

    /**
     * Refused while a save is running, while signed out, or when the draft's own validationError
     * returns a message. The dialog closes only on success, and a failure message is cut to 300
     * characters.
     */
    fun addListing(draft: ListingDraft) {
        if (listingSaving.value) return
        val seller: UserProfile? = currentUser.value
        if (seller == null) {
            listingError.value = "Please sign in before selling."
            return
        }
        draft.validationError()?.let { message ->
            listingError.value = message
            return
        }

        listingSaving.value = true
        listingError.value = null
        viewModelScope.launch {
            try {
                repository.addListing(draft, seller)
                activeAddListingDialog.value = false
            } catch (exception: CancellationException) {
                // Let coroutine cancellation propagate instead of reporting it as an error.
                throw exception
            } catch (exception: Exception) {
                listingError.value = exception.message?.take(300)
                    ?: "Unable to save. Check the marketplace before trying again."
            } finally {
                listingSaving.value = false
            }
        }
    }

    /**
     * Fire and forget; a failed delete is not reported here.
     */
    fun deleteListing(listingId: Int) {
        viewModelScope.launch {
            repository.deleteListing(listingId)
        }
    }

    /**
     * Signed-out users cannot send. The sound plays before the request is sent, and the
     * contact-seller sheet closes after the repository call returns, whatever its result.
     */
    fun sendMessage(
        toUserId: Int,
        toUsername: String,
        text: String,
        listingId: Int? = null,
        listingTitle: String? = null
    ) {
        val user = currentUser.value ?: return
        val application = getApplication<Application>()
        FishTokSoundManager.playMessageNotificationSound(application, false)
        viewModelScope.launch {
            repository.sendMessage(user, toUserId, toUsername, text, listingId, listingTitle)
            activeContactSeller.value = null
        }
    }

    /**
     * The ringing dialog is shown before the server answers, and the speaker starts on for video
     * calls. If the dialog was closed before the session arrived, current is null and the session
     * is not used. The timer starts once the session is created, so durationSeconds also counts
     * the time spent ringing.
     */
    fun startCall(otherUsername: String, otherAvatar: String, isVideo: Boolean) {
        val application = getApplication<Application>()
        callErrorMessage.value = null
        activeCallDialog.value = CallState(
            otherUsername = otherUsername,
            otherAvatar = otherAvatar,
            isVideo = isVideo,
            durationSeconds = 0,
            isMuted = false,
            isSpeakerOn = isVideo,
            isVideoEnabled = true,
            isOutgoing = true,
            isIncoming = true,
            isRinging = true
        )
        FishTokSoundManager.startRinging(application)
        viewModelScope.launch {
            repository.initiateCall(otherUsername, isVideo)
                .onSuccess { session ->
                    val current = activeCallDialog.value
                    if (current != null) {
                        activeCallDialog.value = current.copy(callId = session.callId)
                        activeInAppBrowser.value = InAppBrowserRequest(
                            withCallToken(session.roomUrl),
                            if (isVideo) "FishTok video call" else "FishTok voice call"
                        )
                        startCallTimer()
                        monitorOutgoingCallStatus(session.callId)
                    }
                }
                .onFailure { e ->
                    FishTokSoundManager.stopRinging()
                    activeCallDialog.value = null
                    callErrorMessage.value = e.message ?: "Unable to start the call."
                }
        }
    }

    /**
     * Adds one second per tick for as long as a call dialog is open. It ends within a second of
     * the dialog being cleared.
     */
    private fun startCallTimer() {
        viewModelScope.launch {
            while (activeCallDialog.value != null) {
                delay(1000L)
                activeCallDialog.value = activeCallDialog.value?.let {
                    it.copy(durationSeconds = it.durationSeconds + 1)
                }
            }
        }
    }

    /**
     * Polls once a second while the open dialog still holds this call id, so ending the call or
     * starting another one stops it. Status is lowercased with Locale.ROOT, so "ACCEPTED" also
     * matches. A null or unlisted status, such as "ringing", just waits for the next poll.
     */
    private fun monitorOutgoingCallStatus(callId: String) {
        outgoingCallStatusJob?.cancel()
        outgoingCallStatusJob = viewModelScope.launch {
            while (activeCallDialog.value?.callId == callId) {
                when (repository.getCallStatus(callId)?.lowercase(Locale.ROOT)) {
                    "accepted" -> if (activeCallDialog.value?.isRinging == true) {
                        FishTokSoundManager.playCallConnectedSound(getApplication())
                        activeCallDialog.value = activeCallDialog.value?.copy(isVideoEnabled = false, isRinging = false)
                        // Polling goes on, so the other side hanging up ("ended") closes the
                        // call; the dialog stays open and the timer keeps counting.
                    }
                    "missed", "ended", "cancelled", "declined" -> {
                        FishTokSoundManager.playCallEndedSound(getApplication())
                        activeCallDialog.value = null
                        activeInAppBrowser.value = null
                        return@launch
                    }
                }
                delay(1000L)
            }
        }
    }

    /**
     * The call is captured before the dialog is cleared, because clearing it stops the timer and
     * monitor loops. The captured id, duration, call type and other username are then passed on in
     * a coroutine.
     */
    fun endCall() {
        val application = getApplication<Application>()
        val call = activeCallDialog.value
        FishTokSoundManager.playCallEndedSound(application)
        outgoingCallStatusJob?.cancel()
        outgoingCallStatusJob = null
        activeCallDialog.value = null
        activeInAppBrowser.value = null
        if (call != null) {
            val callId = call.callId
            val durationSeconds = call.durationSeconds
            val video = call.isVideo
            val otherUsername = call.otherUsername
            viewModelScope.launch {
                FishTokViewModelEndCall(callId, this@FishTokViewModel, durationSeconds, video, otherUsername)(this)
            }
        }
    }

    /**
     * Does nothing without a ringing call that has a call id. Ringing stops before the server
     * answers. On failure the incoming call stays on screen, and the poll loop removes it once the
     * server no longer reports it ringing.
     */
    fun acceptCall() {
        val incoming = activeIncomingCall.value ?: return
        val callId = incoming.callId
        if (callId.isNullOrBlank()) return
        FishTokSoundManager.stopRinging()
        viewModelScope.launch {
            repository.answerCall(callId).onSuccess { session ->
                activeIncomingCall.value = null
                lastIncomingCallId = null
                // Once activeCallDialog is set, the incoming-call poll pauses until the call ends.
                activeCallDialog.value = incoming.copy(isRinging = false, callId = session.callId)
                activeInAppBrowser.value = InAppBrowserRequest(
                    url = withCallToken(session.roomUrl),
                    title = if (incoming.isVideo) "FishTok video call" else "FishTok voice call"
                )
                startCallTimer()
            }.onFailure {
                callErrorMessage.value = it.message ?: "Unable to answer the call."
            }
        }
    }

    /**
     * Local state is cleared first so the ringing screen closes at once. The server is told to end
     * the call only when an id exists.
     */
    fun declineCall() {
        val incoming = activeIncomingCall.value
        val callId = incoming?.callId
        activeIncomingCall.value = null
        lastIncomingCallId = null
        FishTokSoundManager.stopRinging()
        if (!callId.isNullOrBlank()) {
            viewModelScope.launch { repository.endCall(callId) }
        }
    }

    // Passes the auth token to the call page in the URL fragment.
    private fun withCallToken(roomUrl: String): String {
        val token = FishTokApiClient.authToken.orEmpty()
        if (token.isBlank()) return roomUrl
        return "$roomUrl#token=${Uri.encode(token)}"
    }

    /**
     * Each call toggle flips one flag on the open dialog and does nothing when no call is open.
     */
    fun toggleCallMute() {
        activeCallDialog.value = activeCallDialog.value?.let { it.copy(isMuted = !it.isMuted) }
    }

    fun toggleCallVideo() {
        activeCallDialog.value = activeCallDialog.value?.let { it.copy(isVideoEnabled = !it.isVideoEnabled) }
    }

    fun toggleCallSpeaker() {
        activeCallDialog.value = activeCallDialog.value?.let { it.copy(isSpeakerOn = !it.isSpeakerOn) }
    }

    fun toggleCallCameraFlip() {
        activeCallDialog.value = activeCallDialog.value?.let { it.copy(isFrontCamera = !it.isFrontCamera) }
    }

    /**
     * The loading flag is cleared as soon as the repository answers. On success the message stays
     * visible for 600 ms before the dialog closes and onComplete(true) runs. On failure
     * onComplete(false) runs right after the error message is set.
     */
    fun login(identifier: String, pass: String, onComplete: ((Boolean) -> Unit)? = null) {
        isAuthLoading.value = true
        authErrorMessage.value = null
        authSuccessMessage.value = null

        viewModelScope.launch {
            val result = repository.login(identifier, pass)
            isAuthLoading.value = false

            if (result.isSuccess) {
                val user = result.getOrNull()
                authSuccessMessage.value = "Successfully logged in as ${user?.displayName ?: identifier}!"
                delay(600)
                activeAuthDialog.value = false
                onComplete?.invoke(true)
            } else {
                authErrorMessage.value = result.exceptionOrNull()?.message ?: "Login failed. Please check your credentials."
                onComplete?.invoke(false)
            }
        }
    }

    /**
     * Same flow as login: the welcome text uses the typed username, and the dialog closes 600 ms
     * after success.
     */
    fun register(username: String, email: String, pass: String, onComplete: ((Boolean) -> Unit)? = null) {
        isAuthLoading.value = true
        authErrorMessage.value = null
        authSuccessMessage.value = null

        viewModelScope.launch {
            val result = repository.register(username, email, pass)
            isAuthLoading.value = false

            if (result.isSuccess) {
                authSuccessMessage.value = "Welcome to FishTok UK, @$username!"
                delay(600)
                activeAuthDialog.value = false
                onComplete?.invoke(true)
            } else {
                authErrorMessage.value = result.exceptionOrNull()?.message ?: "Registration failed."
                onComplete?.invoke(false)
            }
        }
    }

    /**
     * Every overlay and auth message is reset on the spot, before the repository's logout runs in
     * the background.
     */
    fun logout() {
        activeCommentsVideo.value = null
        activeShareVideo.value = null
        activeShareListing.value = null
        activeProductDetail.value = null
        activeContactSeller.value = null
        activeLakeDetail.value = null
        activeMarketDetail.value = null
        activeNotificationCenter.value = false
        activeAddListingDialog.value = false
        activeEditProfileDialog.value = false
        activeSettingsDialog.value = false
        activeAuthDialog.value = false
        selectedUserProfile.value = null
        activeChatUser.value = null
        currentTab.value = AppTab.HOME
        authErrorMessage.value = null
        authSuccessMessage.value = null
        isAuthLoading.value = false

        viewModelScope.launch {
            repository.logout()
        }
    }

    // ==========================================
    // NOTIFICATIONS
    // ==========================================
    fun updateProfile(displayName: String, bio: String, avatar: String, cover: String) {
        if (profileSaving.value) return
        profileSaving.value = true
        profileSaveError.value = null
        viewModelScope.launch {
            try {
                repository.updateProfile(displayName, bio, avatar, cover)
                activeEditProfileDialog.value = false
                callErrorMessage.value = "Profile photo and banner saved to your FishTok account."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                profileSaveError.value = e.message?.take(300) ?: "Profile was not saved. Please try again."
            } finally {
                profileSaving.value = false
            }
        }
    }

    fun markNotificationsRead() {
        viewModelScope.launch { repository.markNotificationsRead() }
    }

    fun deleteNotification(id: Int) {
        viewModelScope.launch { repository.deleteNotification(id) }
    }

    fun clearAllNotifications() {
        viewModelScope.launch { repository.clearAllNotifications() }
    }

    /**
     * Synchronous: returns the repository's list directly, without a coroutine.
     */
    fun getTideStations(): List<TideStation> = repository.getTideStations()

    /**
     * Fire and forget; the repository's simulateCommunityAlert runs in the background.
     */
    fun triggerManualFeedAlert() {
        viewModelScope.launch { repository.simulateCommunityAlert() }
    }

    /**
     * Page addresses opened by openLiveStudio and openUploadStudio.
     */
    private companion object {
        private const val FISHTOK_LIVE_URL = "https://fishtok.org/live.html"
        private const val FISHTOK_UPLOAD_URL = "https://fishtok.org/upload.html"
    }
}
