package com.tellemex.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.live.FishTokLiveKitManager
import com.tellemex.ui.components.InAppBrowserRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Main view model holding the app's UI state, fed from [FishTokRepository].
 */
class FishTokViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FishTokRepository(application)
    private val liveKit = FishTokLiveKitManager(application)

    val currentTab = MutableStateFlow(AppTab.HOME)
    val lakesMarketsSubTab = MutableStateFlow(LakesMarketsSubTab.LAKES)
    val discoverSubTab = MutableStateFlow(DiscoverSubTab.DISCOVER)

    /**
     * WhileSubscribed(5000) keeps the repository flow alive for 5 seconds after the last collector
     * leaves, so a configuration change such as rotation does not restart it. The empty list shows
     * until the first emission, and it looks the same as a truly empty feed.
     */
    val videos: StateFlow<List<VideoPost>> = repository.getAllVideos()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This flow is used as the repository returns it rather than through stateIn, so its lifetime
     * follows the repository, not viewModelScope.
     */
    val topAnglers: StateFlow<List<UserProfile>> = repository.getTopAnglers()

    val onlineUsernames: StateFlow<Set<String>> = repository.getOnlineUsernames()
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

    val unreadNotificationCount: StateFlow<Int> = repository.getUnreadNotificationCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * The value is null when no user is signed in, and UI code must handle that case.
     */
    val currentUser: StateFlow<UserProfile?> = repository.getCurrentUser()
    val appSettings: StateFlow<UserAppSettings> = repository.getAppSettings()
    val followedUsers: StateFlow<Set<String>> = repository.getFollowedUsers()
    val mutedUsers: StateFlow<Set<String>> = repository.getMutedUsers()
    /**
     * The UI treats the app as online until the repository emits its first value.
     */
    val isOnline: StateFlow<Boolean> = repository.isOnline()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val searchQuery = MutableStateFlow("")
    val selectedFishFilter = MutableStateFlow("all")
    val selectedShopCategory = MutableStateFlow("all")
    val selectedShopSort = MutableStateFlow("featured")
    val selectedPriceRange = MutableStateFlow("all")
    val activeInAppBrowser = MutableStateFlow<InAppBrowserRequest?>(null)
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
    /**
     * A null value means no follow list is open, and the other nullable active flows follow the
     * same rule.
     */
    val activeFollowList = MutableStateFlow<FollowListState?>(null)

    // Auth States
    val isAuthLoading = MutableStateFlow(false)
    private val authErrorMessage = MutableStateFlow<String?>(null)
    private val authSuccessMessage = MutableStateFlow<String?>(null)
    private val activeChatUser = MutableStateFlow<UserProfile?>(null)
    private val activeCallDialog = MutableStateFlow<CallState?>(null)
    private val activeIncomingCall = MutableStateFlow<CallState?>(null)
    private var activeLiveStreamId: Int? = null
    private var lastIncomingCallId: String? = null
    private var liveTimerJob: Job? = null
    private var liveViewerJob: Job? = null
    private var outgoingCallStatusJob: Job? = null
    private val callErrorMessage = MutableStateFlow<String?>(null)
    private val isLiveStreaming = MutableStateFlow(false)
    private val liveStreamTitle = MutableStateFlow("")
    private val liveStreamFishType = MutableStateFlow("Bass")
    private val liveStreamViewers = MutableStateFlow(0)
    private val liveStreamLikes = MutableStateFlow(0)
    private val liveStreamElapsedSeconds = MutableStateFlow(0)
    private val selectedLiveFilter = MutableStateFlow("None")
    private val isMicMuted = MutableStateFlow(false)
    private val isFrontCamera = MutableStateFlow(true)
    private val liveComments = MutableStateFlow<List<String>>(emptyList())
    val activeLiveViewer = MutableStateFlow<LiveStream?>(null)

    /**
     * Kotlin runs initializers and init blocks in declaration order, so the upload and save flows
     * declared below this block are still unset while it runs. Work started here must not read
     * them synchronously.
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
    private val listingSaving = MutableStateFlow(false)
    private val listingError = MutableStateFlow<String?>(null)
    private val profileSaving = MutableStateFlow(false)
    private val profileSaveError = MutableStateFlow<String?>(null)

    /**
     * The four calls run one after another in a single coroutine. Each waits for the previous one,
     * and an exception in any step skips the remaining steps.
     */
    fun triggerBackgroundSync() {
        viewModelScope.launch {
            repository.getSyncManager().triggerImmediateSync()
            repository.refreshVideos()
            repository.refreshMarketplace()
            repository.fetchTopCreators()
        }
    }

    /**
     * The launched coroutine is tied to viewModelScope, so it is cancelled when the view model is
     * cleared.
     */
    fun refreshVideos() {
        viewModelScope.launch {
            repository.refreshVideos()
        }
    }

}
