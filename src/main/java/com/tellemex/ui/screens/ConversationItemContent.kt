/*
 * Renders one row of a lazy conversation list. It reads the profile at the given index and finds
 * the last message sent to or from that user. Both are shown in a bordered card: tapping the card
 * calls onOpenChat, and onOpenProfile is passed on to ConversationCardContent.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg

private class ConversationItemContent(
    private val items: List<UserProfile>,
    private val messages: List<DirectMessage>,
    private val onOpenChat: (UserProfile) -> Unit,
    private val onOpenProfile: (UserProfile) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so the caller's item count must not exceed items.size.
        val item = items[index]
        // Takes the last match in list order, or null if none. For example, with messages from
        // "Ana", to "bob" and to "ANA", user "ana" gets the third.
        val lastMessage =
            messages
                .filter {
                    it.fromUsername.equals(item.username, ignoreCase = true) ||
                        it.toUsername.equals(item.username, ignoreCase = true)
                }.lastOrNull()

        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(onOpenChat, item) { { onOpenChat(item) } }),
            shape = RoundedCornerShape(16.dp),
            color = FishTokCardBg,
            border = BorderStroke(1.dp, FishTokBorder),
        ) {
            ConversationCardContent(
                user = item,
                lastMessage = lastMessage,
                onOpenProfile = onOpenProfile,
            )
        }
    }
}
