package com.tellemex.data.repository

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.TrustedCallUrl
import com.tellemex.data.local.MessageDao
import com.tellemex.data.model.CallSession
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FishTokRepository(private val messageDao: MessageDao) {
    suspend fun answerCall(callId: String): Result<CallSession> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.answerCall(mapOf("call_id" to callId))
            val dto = response.body()
            // Older servers send the call fields flat instead of a nested session
            val session = dto?.session ?: dto?.callId?.takeIf { it.isNotBlank() }?.let {
                // A blank flat callId yields no session. Status defaults to "connected" when
                // absent.
                CallSession(
                    it,
                    "",
                    "",
                    status = dto.status ?: "connected",
                    roomUrl = dto.roomUrl.orEmpty()
                )
            }
            // Both a failed HTTP status and a missing or blank room URL count as failure; the
            // server's own error text is preferred when present.
            if (!response.isSuccessful || session?.roomUrl.isNullOrBlank()) {
                error(dto?.error ?: "The call service did not provide a joinable room.")
            }
            // The room URL is returned only once TrustedCallUrl accepts it.
            require(TrustedCallUrl.isTrusted(session?.roomUrl.orEmpty())) { "The call server returned an untrusted address." }
            Result.success(session ?: error("The call service did not provide a joinable room."))
        } catch (e: Exception) {
            // The error and require failures above land here too, so callers always get a Result
            // and never a thrown exception.
            Result.failure(e)
        }
    }

    suspend fun endCall(callId: String) {
        withContext(Dispatchers.IO) {
            try {
                // Ending a call is best-effort; any failure is ignored.
                FishTokApiClient.apiService.endCall(mapOf("call_id" to callId))
            } catch (e: Exception) {
            }
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            // WebView cookie and storage calls are made on the main thread.
            withContext(Dispatchers.Main) {
                CookieManager.getInstance().removeAllCookies(null)
                WebStorage.getInstance().deleteAllData()
            }
        }
    }

    suspend fun sendMessage(
        fromUser: UserProfile,
        toUserId: Int,
        toUsername: String,
        text: String,
        listingId: Int?,
        listingTitle: String?
    ) {
        withContext(Dispatchers.IO) {
            val message = DirectMessage(
                fromUserId = fromUser.id,
                fromUsername = fromUser.username,
                fromAvatar = fromUser.avatar,
                toUserId = toUserId,
                toUsername = toUsername,
                text = text,
                timestamp = "Just now",
                isRead = false,
                listingId = listingId,
                listingTitle = listingTitle
            )
            // Saved locally before any network call. A DAO failure is not caught here and
            // propagates.
            messageDao.insertMessage(message)
            try {
                val sent = FishTokApiClient.sendMessageDirect(fromUser.id, toUserId, text, listingId, listingTitle)
                // Fall back to the plain message endpoint when the direct send fails
                if (!sent) {
                    FishTokApiClient.apiService.sendMessage(
                        mapOf(
                            "from_user_id" to fromUser.id,
                            "from_username" to fromUser.username,
                            "to_user_id" to toUserId,
                            "to_username" to toUsername,
                            "message" to text,
                            "listing_id" to (listingId ?: 0),
                            "listing_title" to (listingTitle ?: "")
                        )
                    )
                }
            } catch (e: Exception) {
                // Network failures are only logged; the local copy stays.
                Log.d("FishTokRepo", "Server message sync: ${e.message}")
            }
        }
    }
}
