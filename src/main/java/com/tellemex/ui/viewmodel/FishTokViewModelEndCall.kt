/*
 * Finishes a call: it ends the call in the repository when callId is known, then posts a summary
 * message from the current user to targetUser.
 */
package com.tellemex.ui.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class FishTokViewModelEndCall(
    private val callId: String?,
    private val viewModel: FishTokViewModel,
    private val durationSecs: Int,
    private val isVideo: Boolean,
    private val targetUser: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        if (callId != null) {
            viewModel.repository.endCall(callId)
        }
        val user = viewModel.currentUser.value
        // For example, 125 seconds gives "2m 5s", 45 gives "45s" with no minutes part, and zero
        // reports Missed.
        val minutes = durationSecs / 60
        val seconds = durationSecs % 60
        val durStr = StringBuilder().apply { if (minutes > 0) append("${minutes}m ") }.append("${seconds}s").toString()
        val callType = if (isVideo) "📹 Video Call" else "📞 Voice Call"
        val endMsg = if (durationSecs > 0) "$callType ended • $durStr" else "$callType ended • Missed"
        // No message is sent while currentUser holds null.
        if (user != null) {
            viewModel.repository.sendMessage(user, 0, targetUser, endMsg)
        }
    }
}
