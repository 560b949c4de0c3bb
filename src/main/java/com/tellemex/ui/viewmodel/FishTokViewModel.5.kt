package com.tellemex.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.live.FishTokLiveKitManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class FishTokViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FishTokRepository(FishTokApiClient.apiService)
    private val liveKit = FishTokLiveKitManager(application)
    val callErrorMessage = MutableStateFlow<String?>(null)
    val isLiveStreaming = MutableStateFlow(false)
    val liveStreamTitle = MutableStateFlow("")
    private var activeLiveStreamId: Int? = null
    private var liveTimerJob: Job? = null

    fun unmuteUser(username: String) {
        viewModelScope.launch {
            try {
                val profile = repository.getUserProfile(username)
                    ?: error("User not found")

                val response = FishTokApiClient.apiService.changeUserBlock(
                    "unblock",
                    mapOf("user_id" to profile.id)
                )

                // Both the HTTP status and the body's success flag must pass. A missing body
                // counts as a failure.
                if (!response.isSuccessful || response.body()?.success != true) {
                    error("Unblock failed. Please retry.")
                }

                // The local unmute runs only after the server has confirmed the unblock.
                repository.unmuteUser(username)
            } catch (cancellation: CancellationException) {
                // Rethrow cancellation so a cancelled scope ends the coroutine instead of showing
                // up as an unblock error.
                throw cancellation
            } catch (failure: Exception) {
                callErrorMessage.value = failure.message ?: "Unblock failed."
            }
        }
    }

    /**
     * onDeleted runs only on success. A failure sets callErrorMessage instead.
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

    fun startLiveStream(
        title: String,
        fishType: String
    ) {
        viewModelScope.launch {
            // A title that is empty or only whitespace gets the default. The same value is stored
            // in liveStreamTitle.
            val safeTitle = title.ifBlank { "UK Fishing Live Session" }

            repository.startLiveStream(
                title = safeTitle,
                location = "UK Waters",
                fishSpecies = fishType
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
                        // This flag is set last, after the counters and comments are reset, so
                        // observers see a fresh session. The timer loop below also runs only while
                        // it stays true.
                        isLiveStreaming.value = true

                        // Cancel any earlier timer so two loops never add to the same elapsed
                        // count.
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

}
