/*
 * Draws the insides of two messaging rows: an inbox entry for one conversation and a single chat
 * bubble. Neither keeps state of its own. Both format times with formatMessageTime on createdAt
 * and pass clicks out through their callbacks. The bubble does not parse missed-call text itself;
 * the caller works out isMissedCall and isMissedCallVideo and passes them in.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.theme.FishTokAccent
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary

// One inbox row: avatar (opens the profile), name and the last message with its time.
@Composable
fun ConversationCardContent(user: UserProfile, lastMessage: DirectMessage?, onOpenProfile: (UserProfile) -> Unit) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the avatar opens the profile. A tap elsewhere on the row is left to whatever wraps
        // this content.
        Box(
            Modifier.size(42.dp).clip(CircleShape).background(FishTokAccent).clickable { onOpenProfile(user) },
            contentAlignment = Alignment.Center
        ) {
            // An empty avatar string falls back to the first two letters of the username,
            // uppercased.
            if (user.avatar.isNotEmpty()) {
                AsyncImage(model = user.avatar, contentDescription = user.username, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(user.username.take(2).uppercase(), color = Color(0xFF7BF7BA), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("@${user.username}", color = FishTokTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no last message, a prompt is shown in the secondary colour instead, and the
            // time on the right is left out.
            Text(
                lastMessage?.text ?: "Tap to start a direct chat",
                color = if (lastMessage != null) FishTokTextPrimary else FishTokSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (lastMessage != null) Text(lastMessage.createdAt.formatMessageTime(), color = FishTokTextSecondary, fontSize = 10.sp)
    }
}

// A chat bubble's inside; a missed call ("[[MISSED_CALL:video:…]]" or another kind) offers to call back.
@Composable
fun ChatDetailBubble(
    msg: DirectMessage,
    isMissedCall: Boolean,
    isMissedCallVideo: Boolean,
    isMe: Boolean,
    onStartVideoCall: () -> Unit,
    onStartAudioCall: () -> Unit
) {
    // Own messages use the secondary colour and others the primary colour. The missed-call
    // headline uses the same colour.
    val textColor = if (isMe) FishTokSecondary else FishTokTextPrimary
    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
        // For a missed call, the message text is not shown. The call-back button starts the same
        // kind of call that was missed, video or voice.
        if (isMissedCall) {
            Text(if (isMissedCallVideo) "📹 Missed video call" else "📞 Missed voice call", color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = if (isMissedCallVideo) onStartVideoCall else onStartAudioCall) {
                Text("Call back", color = FishTokSecondary, fontSize = 12.sp)
            }
        } else {
            Text(msg.text, color = textColor, fontSize = 12.sp)
        }
        // The time is right-aligned within the bubble column, below either the text or the
        // missed-call button.
        Text(msg.createdAt.formatMessageTime(), color = FishTokTextSecondary, fontSize = 8.sp, modifier = Modifier.align(Alignment.End))
    }
}
