package com.tellemex.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.notification.FishTokSoundManager
import com.tellemex.ui.components.InAppBrowserRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FishTokViewModel(application: Application) : AndroidViewModel(application) {
    val profileSaving: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val activeIncomingCall: MutableStateFlow<CallState?> = MutableStateFlow(null)
    val activeCallDialog: MutableStateFlow<CallState?> = MutableStateFlow(null)
    val callErrorMessage: MutableStateFlow<String?> = MutableStateFlow(null)
    val isAuthLoading: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val authErrorMessage: MutableStateFlow<String?> = MutableStateFlow(null)
    val authSuccessMessage: MutableStateFlow<String?> = MutableStateFlow(null)
    val activeAuthDialog: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private var lastIncomingCallId: String? = null
    private val repository: FishTokRepository = FishTokRepository(application)
    val currentTab: MutableStateFlow<AppTab> = MutableStateFlow(AppTab.HOME)
    val activeCommentsVideo: MutableStateFlow<VideoPost?> = MutableStateFlow(null)
    val activeShareVideo: MutableStateFlow<VideoPost?> = MutableStateFlow(null)
    val activeShareListing: MutableStateFlow<MarketplaceListing?> = MutableStateFlow(null)
    val activeProductDetail: MutableStateFlow<MarketplaceListing?> = MutableStateFlow(null)
    val activeContactSeller: MutableStateFlow<MarketplaceListing?> = MutableStateFlow(null)
    val activeLakeDetail: MutableStateFlow<LakeSpot?> = MutableStateFlow(null)
    val activeMarketDetail: MutableStateFlow<FishMarket?> = MutableStateFlow(null)
    val activeNotificationCenter: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val activeAddListingDialog: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val activeEditProfileDialog: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val activeSettingsDialog: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val selectedUserProfile: MutableStateFlow<UserProfile?> = MutableStateFlow(null)
    val activeChatUser: MutableStateFlow<UserProfile?> = MutableStateFlow(null)

    fun acceptCall() {
        val incoming = activeIncomingCall.value ?: return
        val callId = incoming.callId
        if (callId.isNullOrBlank()) return
        FishTokSoundManager.stopRinging()
        viewModelScope.launch {
            repository.answerCall(callId).onSuccess { session ->
                activeIncomingCall.value = null
                lastIncomingCallId = null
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
        val token = FishTokApiClient.getAuthToken().orEmpty()
        if (token.isBlank()) return roomUrl
        return "$roomUrl#token=${Uri.encode(token)}"
    }

    fun toggleCallMute() {
        activeCallDialog.value = activeCallDialog.value?.let { it.copy(isMuted = !it.isMuted) }
    }

    fun toggleCallVideo() {
        activeCallDialog.value = activeCallDialog.value?.let { it.copy(isCameraOn = !it.isCameraOn) }
    }

    fun toggleCallSpeaker() {
        activeCallDialog.value = activeCallDialog.value?.let { it.copy(isSpeakerOn = !it.isSpeakerOn) }
    }

    fun toggleCallCameraFlip() {
        activeCallDialog.value = activeCallDialog.value?.let { it.copy(isFrontCamera = !it.isFrontCamera) }
    }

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
}
