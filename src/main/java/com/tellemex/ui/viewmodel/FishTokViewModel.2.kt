package com.tellemex.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.UserProfile
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.notification.FishTokSoundManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FishTokViewModel(application: Application) : AndroidViewModel(application) {

    private var lastIncomingCallId: String? = null

    internal val repository = FishTokRepository(application)

    val authErrorMessage = MutableStateFlow<String?>(null)
    val authSuccessMessage = MutableStateFlow<String?>(null)
    val activeChatUser = MutableStateFlow<UserProfile?>(null)
    val activeCallDialog = MutableStateFlow<CallState?>(null)
    val activeIncomingCall = MutableStateFlow<CallState?>(null)
    val callErrorMessage = MutableStateFlow<String?>(null)

    // Live Broadcast Streams Section
    val isLiveStreaming = MutableStateFlow(false)
    val liveStreamTitle = MutableStateFlow("")
    val liveStreamFishType = MutableStateFlow("")
    val liveStreamViewers = MutableStateFlow(0)
    val liveStreamLikes = MutableStateFlow(0)
    val liveStreamElapsedSeconds = MutableStateFlow(0)
    val selectedLiveFilter = MutableStateFlow("")
    val isMicMuted = MutableStateFlow(false)
    val isFrontCamera = MutableStateFlow(true)
    val liveComments = MutableStateFlow<List<String>>(emptyList())
    val activeLiveViewer = MutableStateFlow<LiveStream?>(null)

    // Refreshes the video feed and live streams every 30 seconds.
    private fun startFeedAndLivePolling() {
        viewModelScope.launch {
            repository.refreshVideos()
            // Runs until viewModelScope is cancelled when the ViewModel is cleared.
            while (true) {
                repository.fetchLiveStreams()
                kotlinx.coroutines.delay(30_000L)
                // Videos refresh once before the loop and after each wait, so live streams are
                // fetched first each round.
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
                // Polling is skipped while a call dialog is open, so an ongoing call is never
                // replaced by an incoming one.
                if (me != null && activeCallDialog.value == null) {
                    // Names are compared after trimming, dropping one leading "@" and lowercasing,
                    // so "@Bob " and "bob" count as the same user.
                    val cleanMe = me.username.trim().removePrefix("@").lowercase()
                    val active = repository.getActiveCalls()
                    // Only a ringing call addressed to this user counts; a call whose caller is
                    // this same user is ignored.
                    val targetCall = active.find { 
                        it.toUser.trim().removePrefix("@").lowercase() == cleanMe && 
                        it.status == "ringing" && 
                        it.fromUser.trim().removePrefix("@").lowercase() != cleanMe
                    }
                    // The mute check comes first, so a muted caller never rings, even when no
                    // incoming call is showing.
                    if (targetCall != null && repository.isUserMuted(targetCall.fromUser)) {
                        viewModelScope.launch {
                            handleMutedCall(targetCall)
                        }
                    } else if (targetCall != null && activeIncomingCall.value == null) {
                        lastIncomingCallId = targetCall.callId
                        activeIncomingCall.value = CallState(
                            target = targetCall.fromUser,
                            pricePerMin = "",
                            isVideo = targetCall.isVideo,
                            elapsedSeconds = 0,
                            isMuted = false,
                            isCameraOn = targetCall.isVideo,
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

    fun refreshAllData() {
        // Refreshes run one after another in a single coroutine, in this order.
        viewModelScope.launch {
            repository.refreshVideos()
            repository.fetchTopCreators()
            repository.refreshMarketplace()
            repository.fetchLiveStreams()
            repository.refreshMessages()
            repository.refreshServerNotifications()
        }
    }
}
