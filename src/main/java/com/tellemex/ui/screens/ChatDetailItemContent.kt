/*
 * Renders one direct message from a lazy list as a chat bubble. invoke looks up the message by
 * index and works out whether the current user sent it and whether its text marks a missed call.
 * It then aligns the row and styles the bubble from those flags, and hands the message, the flags
 * and both call callbacks to ChatDetailBubble.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokPrimaryContainer
import com.tellemex.ui.theme.FishTokSecondary

private class ChatDetailItemContent(
    private val items: List<com.tellemex.data.model.DirectMessage>,
    private val myUsername: String,
    private val myId: Int,
    private val onStartVideoCall: () -> Unit,
    private val onStartAudioCall: () -> Unit
) {
    @Composable
    fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // The index must fall within items, or the list lookup throws.
        val msg = items[i]
        // Either test is enough: a sender of "Alice" counts as mine when myUsername is "alice",
        // even if the ids differ.
        val isMe = msg.fromUsername.equals(myUsername, ignoreCase = true) || msg.fromUserId == myId
        val isMissedCallVideo = msg.text.startsWith("[[MISSED_CALL:video:")
        // Any text with the general prefix counts, so a non-video marker gives isMissedCall true
        // and isMissedCallVideo false, while the video prefix sets both.
        val isMissedCall = isMissedCallVideo || msg.text.startsWith("[[MISSED_CALL:")
        // Own messages go to the end side of the row and others to the start.
        val arrangement = if (isMe) Arrangement.End else Arrangement.Start
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = arrangement,
            verticalAlignment = Alignment.Top
        ) {
            // The bottom corner on the sender's side shrinks to 4dp to form a tail: bottomEnd for
            // own messages, bottomStart for others.
            val shape = RoundedCornerShape(
                topStart = 16.dp,
                topEnd = 16.dp,
                bottomEnd = if (isMe) 4.dp else 16.dp,
                bottomStart = if (isMe) 16.dp else 4.dp
            )
            val bubbleColor = if (isMe) FishTokPrimaryContainer else FishTokCardBg
            val borderStroke = BorderStroke(
                1.dp,
                if (isMe) FishTokSecondary.copy(alpha = 0.4f) else FishTokBorder
            )
            // The bubble is at most 290dp wide, so long text wraps instead of spanning the row.
            Surface(
                modifier = Modifier.widthIn(max = 290.dp),
                shape = shape,
                color = bubbleColor,
                border = borderStroke
            ) {
                com.tellemex.ui.screens.ChatDetailBubble(
                    msg, isMissedCall, isMissedCallVideo, isMe,
                    onStartVideoCall, onStartAudioCall
                )
            }
        }
    }
}
