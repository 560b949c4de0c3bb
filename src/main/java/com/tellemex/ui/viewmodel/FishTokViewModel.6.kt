package com.tellemex.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.model.ListingDraft
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.live.FishTokLiveKitManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.SurfaceViewRenderer

class FishTokViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FishTokRepository(application)
    private val liveKit = FishTokLiveKitManager(application)

    private val currentUser = repository.currentUser
    val callErrorMessage = MutableStateFlow<String?>(null)
    private val isLiveStreaming = MutableStateFlow(false)
    private val liveStreamLikes = MutableStateFlow(0)
    private val selectedLiveFilter = MutableStateFlow("None")
    val isMicMuted = MutableStateFlow(false)
    private var activeLiveStreamId: Int? = null
    private var liveTimerJob: Job? = null
    private val isFrontCamera = MutableStateFlow(true)
    private val liveComments = MutableStateFlow<List<String>>(emptyList())
    val activeLiveViewer = MutableStateFlow<LiveStream?>(null)
    private var liveViewerJob: Job? = null
    val liveStreamViewers = MutableStateFlow(0)

    val activeAddListingDialog = MutableStateFlow(false)
    val listingSaving = MutableStateFlow(false)
    val listingError = MutableStateFlow<String?>(null)

    fun stopLiveStream() {
        isLiveStreaming.value = false
        liveTimerJob?.cancel()
        liveTimerJob = null
        liveKit.stop()
        // The id is captured here, so clearing activeLiveStreamId below does not affect this call.
        // The stream is closed with the viewer count at the moment of stopping.
        activeLiveStreamId?.let { liveStreamId ->
            viewModelScope.launch {
                repository.endLiveStream(liveStreamId, liveStreamViewers.value)
            }
        }
        activeLiveStreamId = null
        // Refreshes the stream list after stopping so the ended stream can drop out of it.
        viewModelScope.launch {
            repository.fetchLiveStreams()
        }
    }

    fun joinLiveStream(video: VideoPost) {
        // Only live posts can be joined, and not while broadcasting or already watching a stream.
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
                thumbnail = video.thumbnail,
            ),
        )
    }

    fun joinLiveStream(stream: LiveStream) {
        if (isLiveStreaming.value || activeLiveViewer.value != null) return
        viewModelScope.launch {
            repository.getLiveKitToken(stream.id).onSuccess { token ->
                liveKit.join(token.url!!, token.token!!).onSuccess {
                    activeLiveViewer.value = stream
                    // Cancels any earlier viewer job so that only one job updates
                    // liveStreamViewers.
                    liveViewerJob?.cancel()
                    liveViewerJob = viewModelScope.launch {
                        // The random starting count, inclusive of 60 and 860, is shown at once and
                        // also passed on as the fallback viewer count.
                        val initialViewers = (60..860).random()
                        liveStreamViewers.value = initialViewers
                        // Reads the stream again so that nothing is watched if the user left
                        // before this job started.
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

    fun leaveLiveStream(message: String? = null) {
        liveViewerJob?.cancel()
        liveViewerJob = null
        activeLiveViewer.value = null
        liveKit.stop()
        message?.let { callErrorMessage.value = it }
    }

    fun addLiveStreamLike() {
        liveStreamLikes.value++
    }

    fun postLiveComment(text: String) {
        if (text.isBlank()) return
        val user = currentUser.value?.username ?: "You"
        // Assigns a new list so the StateFlow emits the change.
        liveComments.value = liveComments.value + "$user: $text"
    }

    fun addLiveComment(text: String) = postLiveComment(text)

    fun toggleMic() {
        isMicMuted.value = !isMicMuted.value
        viewModelScope.launch {
            liveKit.setMicrophoneMuted(isMicMuted.value)
        }
    }

    fun attachLivePreview(renderer: SurfaceViewRenderer) {
        liveKit.attachRenderer(renderer)
    }

    fun flipCamera() {
        isFrontCamera.value = !isFrontCamera.value
    }

    fun setLiveFilter(filter: String) {
        selectedLiveFilter.value = filter
    }

    fun addListing(draft: ListingDraft) {
        // Ignores repeated submits while a save is still running.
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

        // Set before the coroutine starts, so a second call returns at the guard above.
        listingSaving.value = true
        listingError.value = null
        viewModelScope.launch {
            try {
                repository.addListing(draft, seller)
                // The dialog closes only after a successful save.
                activeAddListingDialog.value = false
            } catch (exception: CancellationException) {
                // Let coroutine cancellation propagate instead of reporting it as an error.
                throw exception
            } catch (exception: Exception) {
                // Error text is cut to 300 characters. A null message gets the fallback text.
                listingError.value = exception.message?.take(300)
                    ?: "Unable to save. Check the marketplace before trying again."
            } finally {
                // Runs on success, failure and cancellation, so saving never stays stuck on.
                listingSaving.value = false
            }
        }
    }
}
