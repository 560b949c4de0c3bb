package com.tellemex.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.model.CallSession
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.notification.FishTokSoundManager
import com.tellemex.ui.components.InAppBrowserRequest
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

enum class AppScreen {
    LOGIN,
    SIGNUP,
    ONBOARDING,
    MAIN,
    CALL_ACTIVE,
    INCOMING_CALL
}

enum class MainTab {
    FEED,
    MESSAGES,
    PROFILE
}

enum class ViewMode {
    GRID, LIST
}

data class CallState(
    val otherUsername: String,
    val otherAvatar: String,
    val isVideo: Boolean,
    val durationSeconds: Int,
    val isMuted: Boolean,
    val isSpeakerOn: Boolean,
    val isVideoEnabled: Boolean,
    val callId: String? = null,
    val isOutgoing: Boolean = false,
    val isIncoming: Boolean = false
)

data class ToastMessage(
    val id: Long,
    val title: String,
    val body: String
)

/**
 * Holds screen, form, feed, profile, message and call state for the UI; session fields come
 * straight from TokenStore.
 */
class FishTokViewModel(application: Application) : AndroidViewModel(application) {

    private val store = TokenStore(application)
    private val repository = FishTokRepository(store)

    // Core Auth & State
    val authToken    = store.authToken
    val userId       = store.userId
    val username     = store.username
    val userFullName = store.userFullName
    val userBio      = store.userBio
    val userAvatar   = store.userAvatar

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

    private val _lastSignupPassword = MutableStateFlow("")
    val lastSignupPassword: StateFlow<String> = _lastSignupPassword

    // Feed State
    private val _selectedCategory = MutableStateFlow("All")
    val selectedCategory: StateFlow<String> = _selectedCategory

    private val _feedViewMode = MutableStateFlow(ViewMode.GRID)
    val feedViewMode: StateFlow<ViewMode> = _feedViewMode
    private val _highlightColor = MutableStateFlow("yellow")
    val highlightColor: StateFlow<String> = _highlightColor

    private val _listings = MutableStateFlow<List<FishTokListing>>(emptyList())
    val listings: StateFlow<List<FishTokListing>> = _listings

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    // My Profile State
    private val _myProfile = MutableStateFlow<UserProfile?>(null)
    val myProfile: StateFlow<UserProfile?> = _myProfile

    /**
     * Same flow as myProfile, so a message can only be sent after a profile has loaded.
     */
    private val currentUser: StateFlow<UserProfile?> = _myProfile

    private val _myProfileListings = MutableStateFlow<List<FishTokListing>>(emptyList())
    val myProfileListings: StateFlow<List<FishTokListing>> = _myProfileListings

    private val _profileViewMode = MutableStateFlow(ViewMode.GRID)
    val profileViewMode: StateFlow<ViewMode> = _profileViewMode

    private val _editFullName = MutableStateFlow("")
    val editFullName: StateFlow<String> = _editFullName
    private val _editBio = MutableStateFlow("")
    val editBio: StateFlow<String> = _editBio

    // Messages State
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations

    private val _selectedConversation = MutableStateFlow<Conversation?>(null)
    val selectedConversation: StateFlow<Conversation?> = _selectedConversation

    private val _notificationSettings = MutableStateFlow<NotificationSettings?>(null)
    val notificationSettings: StateFlow<NotificationSettings?> = _notificationSettings
    private val _notificationSettingsStatus = MutableStateFlow<String?>(null)
    val notificationSettingsStatus: StateFlow<String?> = _notificationSettingsStatus

    // Message Autocomplete (@ triggers)
    private val _mentionSuggestions = MutableStateFlow<List<Pair<String, String?>>>(emptyList())
    val mentionSuggestions: StateFlow<List<Pair<String, String?>>> = _mentionSuggestions

    // Call state
    val activeCallDialog = MutableStateFlow<CallState?>(null)

    private val _incomingCall = MutableStateFlow<CallSession?>(null)
    val incomingCall: StateFlow<CallSession?> = _incomingCall

    val activeInAppBrowser = MutableStateFlow<InAppBrowserRequest?>(null)
    val activeContactSeller = MutableStateFlow<MarketplaceListing?>(null)
    private val _activeEditProfile = MutableStateFlow(false)
    val callErrorMessage = MutableStateFlow<String?>(null)

    // Polls the status of the outgoing call currently ringing
    private var outgoingCallStatusJob: Job? = null

    fun deleteListing(listingId: Int) {
        viewModelScope.launch {
            repository.deleteListing(listingId)
        }
    }

    fun sendMessage(
        toUserId: Int,
        toUsername: String,
        text: String,
        listingId: Int? = null,
        listingTitle: String? = null
    ) {
        // Returns before the sound plays when no profile is loaded.
        val user = currentUser.value ?: return
        val application = getApplication<Application>()
        // The sound plays before the send is attempted.
        FishTokSoundManager.playMessageNotificationSound(application, false)
        viewModelScope.launch {
            repository.sendMessage(user, toUserId, toUsername, text, listingId, listingTitle)
            // The contact-seller dialog closes only after the repository call returns.
            activeContactSeller.value = null
        }
    }

    fun startCall(otherUsername: String, otherAvatar: String, isVideo: Boolean) {
        val application = getApplication<Application>()
        // Clears any earlier failure so it doesn't show alongside the new call.
        callErrorMessage.value = null
        // The dialog appears at once, before the server replies; callId stays null until
        // initiateCall succeeds.
        activeCallDialog.value = CallState(
            otherUsername = otherUsername,
            otherAvatar = otherAvatar,
            isVideo = isVideo,
            durationSeconds = 0,
            isMuted = false,
            isSpeakerOn = isVideo,
            isVideoEnabled = true,
            isOutgoing = true,
            isIncoming = true
        )
        FishTokSoundManager.startRinging(application)
        viewModelScope.launch {
            repository.initiateCall(otherUsername, isVideo)
                .onSuccess { session ->
                    val current = activeCallDialog.value
                    // If the call was ended before the server replied, the dialog is null and the
                    // session is ignored: no browser, timer or polling starts.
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
                    // Failure stops the ringing, closes the dialog and falls back to a fixed
                    // message when the exception has none.
                    activeCallDialog.value = null
                    callErrorMessage.value = e.message ?: "Unable to start the call."
                }
        }
    }

    private fun startCallTimer() {
        viewModelScope.launch {
            // Ticks about once a second until the dialog is cleared; after 90 ticks
            // durationSeconds is 90.
            while (activeCallDialog.value != null) {
                delay(1000L)
                // The ?.let keeps a dialog cleared during the delay null instead of recreating it.
                activeCallDialog.value = activeCallDialog.value?.let {
                    it.copy(durationSeconds = it.durationSeconds + 1)
                }
            }
        }
    }

    private fun monitorOutgoingCallStatus(callId: String) {
        // Cancels an earlier poll so one job watches the outgoing call.
        outgoingCallStatusJob?.cancel()
        outgoingCallStatusJob = viewModelScope.launch {
            // Polls only while the dialog still holds this callId; endCall clearing the dialog
            // stops the loop after the current delay even if the cancel is missed.
            while (activeCallDialog.value?.callId == callId) {
                // Lowercased with Locale.ROOT so server casing doesn't matter and device locale
                // rules can't change the match. A null or unknown status just polls again one
                // second later.
                when (repository.getCallStatus(callId)?.lowercase(Locale.ROOT)) {
                    "accepted" -> {
                        FishTokSoundManager.playCallConnectedSound(getApplication())
                        activeCallDialog.value = activeCallDialog.value?.copy(isVideoEnabled = false)
                        // Returning stops polling; the dialog stays open and the timer keeps
                        // counting.
                        return@launch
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

    fun endCall() {
        val application = getApplication<Application>()
        // Snapshot taken before the state is cleared so the repository gets the call's duration
        // and id. callId is null if the call ended before initiateCall succeeded.
        val call = activeCallDialog.value
        FishTokSoundManager.playCallEndedSound(application)
        // Polling is stopped before the dialog is cleared so no later status can touch the closed
        // call.
        outgoingCallStatusJob?.cancel()
        outgoingCallStatusJob = null
        activeCallDialog.value = null
        activeInAppBrowser.value = null
        // With no dialog open only the sound plays; nothing is reported.
        if (call != null) {
            val callId = call.callId
            val durationSeconds = call.durationSeconds
            val video = call.isVideo
            val otherUsername = call.otherUsername
            viewModelScope.launch {
                repository.endCall(callId, durationSeconds, video, otherUsername)
            }
        }
    }
}
