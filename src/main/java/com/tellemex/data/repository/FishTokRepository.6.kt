package com.tellemex.data.repository

import com.tellemex.data.api.CallInitiateRequest
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.LiveKitTokenResponse
import com.tellemex.data.api.TrustedCallUrl
import com.tellemex.data.local.MarketplaceDao
import com.tellemex.data.model.CallSession
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class FishTokRepository(
    private val marketplaceDao: MarketplaceDao
) {

    private companion object

    private val _currentUser = MutableStateFlow<UserProfile?>(null)

    private val _liveStreams = MutableStateFlow<List<LiveStream>>(emptyList())

    suspend fun deleteVideo(videoId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        deleteVideoOnServer(videoId)
    }

    suspend fun fetchLiveStreams() = withContext(Dispatchers.IO) {
        // Any exception is swallowed, so the last known streams stay published.
        try {
            val res = FishTokApiClient.apiService.getLiveStreams()
            if (res.isSuccessful) {
                // A successful response without a body clears the list; an unsuccessful one leaves
                // the previous list in place.
                _liveStreams.value = res.body()?.streams ?: emptyList()
            }
        } catch (_: Exception) { /* silent refresh */ }
    }

    suspend fun startLiveStream(title: String, location: String, targetFish: String): Result<Int> = withContext(Dispatchers.IO) {
        startLiveStreamOnServer(title, location, targetFish)
    }

    suspend fun endLiveStream(streamId: Int, viewersPeak: Int) = withContext(Dispatchers.IO) {
        endLiveStreamOnServer(streamId, viewersPeak)
    }

    suspend fun getLiveKitToken(streamId: Int): Result<LiveKitTokenResponse> = withContext(Dispatchers.IO) {
        getLiveKitTokenOnServer(streamId)
    }

    // ── Call operations ───────────────────────────────────────────────────────

    /**
     * Initiate a call.
     * Returns the parsed [CallSession] inside a success [Result]; a failure [Result]
     * means the server did not confirm the call, returned an unusable response or
     * pointed to an untrusted room address.
     */
    suspend fun initiateCall(toUsername: String, isVideo: Boolean): Result<CallSession> =
        withContext(Dispatchers.IO) {
            // With no current user, the fallback session's caller is an empty string.
            val fromUsername = _currentUser.value?.username ?: ""
            return@withContext try {
                // The request sends the video flag as 1 or 0, not as a boolean.
                val response = FishTokApiClient.apiService.initiateCall(
                    CallInitiateRequest(toUsername = toUsername, isVideo = if (isVideo) 1 else 0)
                )
                val body = response.body()
                // A server-built session wins; otherwise one is assembled from the bare fields,
                // and a missing or blank callId leaves it null.
                val session = body?.session ?: body?.let {
                    val identifier = it.callId?.takeIf(String::isNotBlank) ?: return@let null
                    // The fallback takes caller and callee from this request, defaults status to
                    // "ringing" and turns a missing roomUrl into "", which the blank check then
                    // rejects.
                    CallSession(
                        id = identifier,
                        caller = fromUsername,
                        callee = toUsername,
                        isVideo = isVideo,
                        status = it.status ?: "ringing",
                        roomUrl = it.roomUrl.orEmpty()
                    )
                }
                when {
                    // A failed HTTP status is rejected even if the body parsed; the server's error
                    // text is preferred as the message.
                    !response.isSuccessful || session == null || session.roomUrl.isBlank() -> {
                        Result.failure(IllegalStateException(
                            body?.error ?: "The call service did not provide a joinable room."
                        ))
                    }
                    !TrustedCallUrl.isTrusted(session.roomUrl) -> {
                        // Fail closed: a response cannot redirect us to an arbitrary host.
                        throw IllegalArgumentException("The call server returned an untrusted address.")
                    }
                    else -> Result.success(session)
                }
            } catch (e: Exception) {
                // The untrusted-address throw also lands here, so every failure, network errors
                // included, comes back as a failed Result.
                Result.failure(e)
            }
        }

    /** Answer an incoming call. */
    suspend fun answerCall(callId: String): Result<CallSession> = withContext(Dispatchers.IO) {
        answerCallOnServer(callId)
    }

    /** Get active calls. */
    suspend fun getActiveCalls(): List<CallSession> = withContext(Dispatchers.IO) {
        getActiveCallsOnServer()
    }

    /** Get status of a call. */
    suspend fun getCallStatus(callId: String): String = withContext(Dispatchers.IO) {
        getCallStatusOnServer(callId)
    }

    /** End a call. */
    suspend fun endCall(callId: String) = withContext(Dispatchers.IO) {
        endCallOnServer(callId)
    }

    fun getAllListings(): Flow<List<MarketplaceListing>> = marketplaceDao.getAllListings()

}
