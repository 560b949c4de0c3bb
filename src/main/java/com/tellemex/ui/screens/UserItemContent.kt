/*
 * Draws one compact user cell for a lazy list: a circular avatar with an online dot, above a
 * shortened @username. Tapping the cell opens the chat. Tapping the avatar opens the profile
 * instead, because the inner clickable takes that tap. Online state comes from matching a
 * normalized username against onlineUsernames.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.components.OnlineStatusDot
import com.tellemex.ui.theme.FishTokAccent
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary

private class UserItemContent(
    private val items: List<UserProfile>,
    private val onOpenChat: (UserProfile) -> Unit,
    private val onOpenProfile: (UserProfile) -> Unit,
    private val onlineUsernames: Set<String>,
    private val showOnlineStatus: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val user = items[index]
        // Both click lambdas are remembered per callback and user, so they change only when one of
        // those changes.
        val openChat = remember(onOpenChat, user) {
            { onOpenChat(user) }
        }
        val openProfile = remember(onOpenProfile, user) {
            { onOpenProfile(user) }
        }
        // A fixed 62dp width around the 52dp avatar leaves 5dp on each side. Because clickable
        // comes before padding, the vertical padding is inside the tap area.
        Column(
            modifier =
                Modifier
                    .width(62.dp)
                    .clickable {
                        openChat()
                    }.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clip comes first, so the background fill and the click ripple stay inside the
            // circle. The 1.5dp border ring is drawn over the fill.
            Box(
                modifier =
                    Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(FishTokAccent)
                        .border(1.5.dp, FishTokSecondary, CircleShape)
                        .clickable {
                            openProfile()
                        },
                contentAlignment = Alignment.Center,
            ) {
                // With an empty avatar, the first two characters of the username are shown in
                // upper case. For example, "marina" shows "MA" and a one-letter name shows only
                // that letter.
                if (user.avatar.isNotEmpty()) {
                    AsyncImage(
                        model = user.avatar,
                        contentDescription = user.username,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        user.username.take(2).uppercase(),
                        color = Color(0xFF492532),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Online names are matched lowercase, trimmed and without a leading "@"
                val normalizedUsername = user.username.trim().lowercase()
                // Only one leading "@" is dropped after trimming. For example, "  @Angler "
                // becomes "angler", but "@@x" becomes "@x".
                val cleanUsername =
                    if (normalizedUsername.startsWith("@")) {
                        normalizedUsername.substring(1)
                    } else {
                        normalizedUsername
                    }
                // isOnline is worked out whether or not showOnlineStatus is set, and both values
                // go to the 12dp dot at the avatar's bottom-end corner.
                OnlineStatusDot(
                    isOnline = onlineUsernames.contains(cleanUsername),
                    showOnlineStatus = showOnlineStatus,
                    modifier = Modifier.align(Alignment.BottomEnd),
                    size = 12.dp,
                    borderColor = FishTokDarkBg,
                )
            }
            Spacer(Modifier.height(4.dp))
            // Only the first 9 characters follow the "@", so "longusername1" shows as
            // "@longusern". One line with an ellipsis keeps wide glyphs within the 62dp width.
            Text(
                "@${user.username.take(9)}",
                color = FishTokTextPrimary,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
