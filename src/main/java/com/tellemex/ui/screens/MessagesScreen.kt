/*
 * Renders the direct-message area in two modes, chosen by the view model's active chat user: an
 * inbox of contacts when it is null, and a single conversation thread otherwise. MessagesScreen
 * collects the view model's flows and polls refreshMessages on entry and then every 8 seconds. It
 * passes plain values and remembered callbacks down to InboxListScreen or ChatDetailScreen. The
 * two child screens share no state; switching between them happens only by writing activeChatUser,
 * which an inbox tap sets and the chat's back button clears. Presence is checked in the same way
 * in each place: the username is trimmed, lowercased with Locale.ROOT and stripped of a leading @
 * before it is looked up in onlineUsernames.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import coil.compose.AsyncImage
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.components.OnlineStatusDot
import com.tellemex.ui.theme.FishTokAccent
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokPrimaryContainer
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Entry point for the messages tab. It reads every view-model flow here, so the child screens stay
 * free of view-model access and work only with values and callbacks.
 */
@Composable
fun MessagesScreen(
    viewModel: FishTokViewModel,
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscribes while this composable is in composition. Any new value from
    // the view model recomposes the screen and re-runs the inbox-versus-chat branch below.
    val messages by viewModel.messages.collectAsState()
    val activeChatUser by viewModel.activeChatUser.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val topAnglers by viewModel.topAnglers.collectAsState()
    val onlineUsernames by viewModel.onlineUsernames.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()

    // Refresh messages every 8 seconds
    LaunchedEffect(Unit) {
        // Keyed on Unit and placed above the branch, the effect starts once and is not restarted
        // when the user moves between the inbox and a chat. The first call runs at once, so data
        // is current without waiting 8000 ms.
        viewModel.refreshMessages()
        // The loop has no exit of its own. It ends only when the screen leaves composition and the
        // coroutine is cancelled, and delay is the cancellable suspension point where that
        // cancellation takes effect.
        while (true) {
            delay(8000)
            viewModel.refreshMessages()
        }
    }

    // The delegated state is copied into a local val so that Kotlin can smart-cast it to non-null
    // inside the if. A delegated property cannot be smart-cast, because each read goes through
    // getValue.
    val storedActiveUser = activeChatUser
    if (storedActiveUser != null) {
        // Callbacks are remembered, keyed on what they capture, so the child gets the same lambda
        // instance across recompositions. onBack writes null, and the next recomposition then
        // flips this screen back to the inbox.
        val onBack = remember(viewModel) { { viewModel.activeChatUser.value = null } }
        // storedActiveUser is part of the key, so opening a different contact builds a new lambda
        // that captures that contact's id and username instead of sending to the previous one.
        val onSendMessage = remember(viewModel, storedActiveUser) { { text: String ->
            viewModel.sendMessage(storedActiveUser.id, storedActiveUser.username, text)
        } }
        val onRefresh = remember(viewModel) { { viewModel.refreshMessages() } }
        // One remembered lambda serves both call buttons: isVideo true starts a video call and
        // false an audio call, and the contact's username and avatar are passed along.
        val onStartCall = remember(viewModel, storedActiveUser) { { isVideo: Boolean ->
            viewModel.startCall(storedActiveUser.username, storedActiveUser.avatar, isVideo)
        } }
        val onViewProfile = remember(viewModel, storedActiveUser) { { viewModel.viewUserProfile(storedActiveUser) } }

        // isOnline uses the same normalization as the inbox. For example, the username "
        // @Carp_King " becomes "carp_king" before the set lookup, so names in onlineUsernames must
        // already be in that lowercase, unprefixed form to match.
        ChatDetailScreen(
            profile = currentUser,
            otherUser = storedActiveUser,
            messages = messages,
            isOnline = onlineUsernames.contains(storedActiveUser.username.trim().lowercase(Locale.ROOT).removePrefix("@")),
            showOnlineStatus = appSettings.showOnlineStatus,
            onBack = onBack,
            onSendMessage = onSendMessage,
            onRefresh = onRefresh,
            onStartAudioCall = { onStartCall(false) },
            onStartVideoCall = { onStartCall(true) },
            onOpenProfile = onViewProfile
        )
    } else {
        // In inbox mode, opening a chat just stores the tapped profile in activeChatUser. The
        // resulting recomposition of MessagesScreen takes the other branch and shows
        // ChatDetailScreen.
        val onRefresh = remember(viewModel) { { viewModel.refreshMessages() } }
        val onOpenChat = remember(viewModel) { { user: UserProfile -> viewModel.activeChatUser.value = user } }
        val onOpenProfile = remember(viewModel) { { user: UserProfile -> viewModel.viewUserProfile(user) } }

        InboxListScreen(
            currentUser = currentUser,
            messages = messages,
            topAnglers = topAnglers,
            onlineUsernames = onlineUsernames,
            showOnlineStatus = appSettings.showOnlineStatus,
            onRefresh = onRefresh,
            onOpenChat = onOpenChat,
            onOpenProfile = onOpenProfile
        )
    }
}

/**
 * Every row here comes from topAnglers, not from the message list. A contact appears in the online
 * row or the conversations list only if it is in topAnglers; messages are used only for the count
 * badge and each row's preview and time.
 */
@Composable
fun InboxListScreen(
    currentUser: UserProfile?,
    messages: List<DirectMessage>,
    topAnglers: List<UserProfile>,
    onlineUsernames: Set<String> = emptySet(),
    showOnlineStatus: Boolean = true,
    onRefresh: () -> Unit,
    onOpenChat: (UserProfile) -> Unit,
    onOpenProfile: (UserProfile) -> Unit
) {
    var showSearch by remember { mutableStateOf(false) }
    // The search text is held only by this composable. It is lost whenever the inbox leaves
    // composition, for example while a chat is open, and starts empty again on return.
    var searchText by remember { mutableStateOf("") }
    // Removes entries with blank usernames and the signed-in user. The comparison with the current
    // username is exact and case-sensitive. When currentUser is null, only blank usernames are
    // removed.
    val availableAnglers = remember(topAnglers, currentUser) {
        topAnglers.filter { it.username.isNotBlank() && it.username != currentUser?.username }
    }
    // Matches the query case-insensitively against the username or the display name. A query of
    // only spaces counts as blank and shows everyone. For example, "pike" matches username
    // "PikeHunter" and display name "Big Pike Pete".
    val filteredAnglers = remember(availableAnglers, searchText) {
        if (searchText.isBlank()) availableAnglers
        else availableAnglers.filter {
            it.username.contains(searchText, true) || it.displayName.contains(searchText, true)
        }
    }
    // Built from availableAnglers rather than filteredAnglers, so typing in the search box narrows
    // only the conversations list and leaves the online row unchanged.
    val onlineTopAnglers = remember(availableAnglers, onlineUsernames) {
        availableAnglers.filter { onlineUsernames.contains(it.username.trim().lowercase(Locale.ROOT).removePrefix("@")) }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(FishTokDarkBg)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text("Angler Direct Messages", color = FishTokSecondary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Direct chats with UK anglers", color = FishTokTextSecondary, fontSize = 11.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Requests an immediate refresh in addition to the 8-second polling done by
                // MessagesScreen.
                IconButton(
                    onClick = { showSearch = true; onRefresh() },
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(FishTokCardBg)
                ) { Text("⟳") }
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = FishTokPrimaryContainer,
                    border = BorderStroke(1.dp, FishTokSecondary.copy(alpha = 0.4f))
                ) {
                    // The badge counts every message in the list passed in, across all contacts,
                    // not conversations or unread items.
                    Text(
                        "${messages.size} Messages",
                        color = FishTokSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = searchText,
            onValueChange = { searchText = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search anglers", color = FishTokTextSecondary) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = FishTokTextSecondary) },
            singleLine = true,
            shape = RoundedCornerShape(20.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = FishTokTextPrimary,
                unfocusedTextColor = FishTokTextPrimary,
                focusedContainerColor = FishTokCardBg,
                unfocusedContainerColor = FishTokCardBg,
                focusedBorderColor = FishTokSecondary,
                unfocusedBorderColor = FishTokBorder
            )
        )

        Spacer(Modifier.height(12.dp))
        Text("Online Anglers", color = FishTokTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // The fixed 84 dp height reserves the strip even when nobody is online; in that case the
        // row is simply empty.
        LazyRow(
            Modifier
                .fillMaxWidth()
                .height(84.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Tapping an online angler opens the chat directly through onOpenChat; this row has no
            // separate tap target for the profile.
            items(onlineTopAnglers) { contact ->
                Column(
                    Modifier
                        .clickable { onOpenChat(contact) }
                        .width(66.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 48 dp outer box spaces the cells, the 36 dp box is the frame the status
                    // dot aligns to, and the 34 dp clipped circle holds the avatar, so the dot
                    // sits on the avatar's top-right edge.
                    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                            Box(
                                Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background(FishTokAccent),
                                contentAlignment = Alignment.Center
                            ) {
                                // Without an avatar URL, the first two characters of the username
                                // are shown in uppercase; a one-character username shows one
                                // letter.
                                if (contact.avatar.isNotEmpty()) {
                                    AsyncImage(
                                        model = contact.avatar,
                                        contentDescription = contact.username,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                } else {
                                    Text(contact.username.take(2).uppercase(), color = Color(0xFF7BF7BA), fontWeight = FontWeight.Bold, fontSize = 10.sp)
                                }
                            }
                            // Every contact in this row already passed this same lookup when
                            // onlineTopAnglers was built, so online is true here. showOnlineStatus
                            // is handed to OnlineStatusDot together with a 10 dp size and a border
                            // matching the page background.
                            val online = onlineUsernames.contains(contact.username.trim().lowercase(Locale.ROOT).removePrefix("@"))
                            OnlineStatusDot(online, showOnlineStatus, Modifier.align(Alignment.TopEnd), 10.dp, FishTokDarkBg)
                        }
                    }
                    Text(
                        "@${contact.username}",
                        color = FishTokTextPrimary,
                        fontSize = 9.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Conversations", color = FishTokTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // The empty card appears whenever no angler passes the blank, self and search filters,
        // including a search that matches nobody, even if messages exist.
        if (filteredAnglers.isEmpty()) {
            Surface(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                shape = RoundedCornerShape(16.dp),
                color = FishTokCardBg,
                border = BorderStroke(1.dp, FishTokBorder)
            ) { Text("No conversations yet", color = FishTokTextSecondary) }
        } else {
            // weight(1f) gives the list the height left in the column, so it scrolls within the
            // screen instead of pushing the layout past it.
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A message belongs to this contact if either username matches case-insensitively
                // or either user id matches, so messages in both directions count. The newest is
                // chosen by comparing parseMessageInstant on createdAt, and maxByOrNull gives null
                // when nothing matches.
                items(filteredAnglers) { contact ->
                    val last = messages
                        .filter {
                            it.fromUsername.equals(contact.username, true) ||
                            it.toUsername.equals(contact.username, true) ||
                            it.fromUserId == contact.id ||
                            it.toUserId == contact.id
                        }
                        .maxByOrNull { it.createdAt.parseMessageInstant() }

                    // The whole card opens the chat. Its border is tinted when a last message
                    // exists and muted otherwise, marking contacts with history.
                    Surface(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpenChat(contact) },
                        shape = RoundedCornerShape(14.dp),
                        color = FishTokCardBg,
                        border = BorderStroke(1.dp, if (last != null) FishTokSecondary.copy(alpha = 0.3f) else FishTokBorder.copy(alpha = 0.5f))
                    ) {
                        Row(
                            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The avatar has its own clickable inside the card's clickable. The
                            // inner one takes the tap, so tapping the avatar opens the profile,
                            // while tapping anywhere else on the card opens the chat.
                            Box(contentAlignment = Alignment.Center) {
                                Box(
                                    Modifier
                                        .size(46.dp)
                                        .clickable { onOpenProfile(contact) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Box(
                                        Modifier
                                            .size(42.dp)
                                            .clip(CircleShape)
                                            .background(FishTokAccent),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        if (contact.avatar.isNotEmpty()) {
                                            AsyncImage(
                                                model = contact.avatar,
                                                contentDescription = contact.username,
                                                modifier = Modifier.fillMaxSize()
                                            )
                                        } else {
                                            Text(contact.username.take(2).uppercase(), color = Color(0xFF7BF7BA), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                                // For verified contacts, the badge overlays the bottom-end corner
                                // of the avatar, in addition to the small check drawn next to the
                                // name.
                                if (contact.verified) {
                                    Surface(
                                        shape = CircleShape,
                                        color = FishTokCardBg,
                                        modifier = Modifier.align(Alignment.BottomEnd).size(18.dp)
                                    ) {
                                        Icon(
                                            Icons.Default.CheckCircle,
                                            contentDescription = "Verified",
                                            tint = FishTokSecondary,
                                            modifier = Modifier.fillMaxSize()
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("@${contact.username}", color = FishTokTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    if (contact.verified) {
                                        Spacer(Modifier.width(4.dp))
                                        Icon(Icons.Default.CheckCircle, contentDescription = "Verified", tint = FishTokSecondary, modifier = Modifier.size(12.dp))
                                    }
                                }
                                Text(contact.displayName, color = FishTokTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Shows the newest message's text as a one-line preview. Without
                                // history it shows a prompt in the accent colour instead.
                                Text(
                                    last?.text ?: "Tap to start a direct chat",
                                    color = if (last != null) FishTokTextPrimary else FishTokSecondary,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The time appears only when there is a last message; the chevron
                                // is always drawn.
                                if (last != null) {
                                    Text(last.createdAt.formatMessageTime(), color = FishTokTextSecondary, fontSize = 10.sp)
                                }
                                Icon(Icons.Default.ChevronRight, contentDescription = null, tint = FishTokTextSecondary, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one conversation: a header with the contact's avatar, presence and call buttons, a thread
 * filtered from the shared message list, and an input bar. All changes go out through callbacks,
 * and the only local state is the draft text.
 */
@Composable
fun ChatDetailScreen(
    profile: UserProfile?,
    otherUser: UserProfile,
    messages: List<DirectMessage>,
    isOnline: Boolean = true,
    showOnlineStatus: Boolean = true,
    onBack: () -> Unit,
    onSendMessage: (String) -> Unit,
    onRefresh: () -> Unit,
    onStartAudioCall: () -> Unit,
    onStartVideoCall: () -> Unit,
    onOpenProfile: () -> Unit
) {
    // The draft is remembered without a key, so it survives recomposition. It is cleared only by a
    // successful send or when this screen leaves composition.
    var messageText by remember { mutableStateOf("") }
    // With no signed-in profile, myUsername is empty and myId is 0. Both defaults feed the thread
    // filter below and the isMine check.
    val myUsername = profile?.username ?: ""
    val myId = profile?.id ?: 0
    // A message joins the thread when the username pair matches in either direction,
    // case-insensitively, or when either id equals the other user's id. For example, with other
    // user id 7, a message with toUserId 7 is kept whatever its sender. The list's own order is
    // kept, with no sorting here.
    val threadMessages = remember(otherUser, messages, myUsername) {
        messages.filter {
            (it.fromUsername.equals(otherUser.username, true) && it.toUsername.equals(myUsername, true)) ||
            (it.fromUsername.equals(myUsername, true) && it.toUsername.equals(otherUser.username, true)) ||
            it.fromUserId == otherUser.id ||
            it.toUserId == otherUser.id
        }
    }

    // The header and the input bar take their natural height, and the thread or empty state in
    // between uses weight(1f), which keeps the input bar at the bottom.
    Column(Modifier.fillMaxSize().background(FishTokDarkBg)) {
        // Chat header with avatar, name and call buttons
        Surface(color = FishTokCardBg, border = BorderStroke(1.dp, FishTokBorder)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This part of the header takes weight(1f), so a long username is ellipsized
                // rather than pushing the three action buttons off screen.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Text("<") }
                    // Tapping the avatar opens the contact's profile. The status dot is aligned to
                    // this 40 dp box, so it sits on the edge of the 36 dp avatar circle.
                    Box(Modifier.size(40.dp).clickable { onOpenProfile() }, contentAlignment = Alignment.Center) {
                        Box(
                            Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(FishTokAccent),
                            contentAlignment = Alignment.Center
                        ) {
                            if (otherUser.avatar.isNotEmpty()) {
                                AsyncImage(
                                    model = otherUser.avatar,
                                    contentDescription = otherUser.username,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Text(
                                    otherUser.username.take(2).uppercase(),
                                    color = Color(0xFF492532),
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 12.sp
                                )
                            }
                        }
                        // The dot's border uses the header's card colour, so it reads as a cut-out
                        // against the header rather than the page background.
                        OnlineStatusDot(
                            isOnline = isOnline,
                            showOnlineStatus = showOnlineStatus,
                            modifier = Modifier.align(Alignment.TopEnd),
                            size = 10.dp,
                            borderColor = FishTokCardBg
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "@${otherUser.username}",
                                color = FishTokTextPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            if (otherUser.verified) {
                                Spacer(Modifier.width(4.dp))
                                Icon(
                                    Icons.Default.CheckCircle,
                                    contentDescription = "Verified",
                                    tint = FishTokSecondary,
                                    modifier = Modifier.size(12.dp)
                                )
                            }
                        }
                        // Green/red status dot with "Online/Offline" text, or a plain label when status is hidden
                        if (showOnlineStatus) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    Modifier
                                        .size(6.dp)
                                        .clip(CircleShape)
                                        .background(if (isOnline) Color(0xFF22C55E) else Color(0xFFEF4444))
                                )
                                Text(
                                    if (isOnline) "Online • UK FishTok Contact" else "Offline • UK FishTok Contact",
                                    color = if (isOnline) FishTokSecondary else FishTokTextSecondary,
                                    fontSize = 10.sp
                                )
                            }
                        } else {
                            Text("UK FishTok Contact", color = FishTokSecondary, fontSize = 10.sp)
                        }
                    }
                }
                // Refresh, audio call and video call buttons
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    // These buttons only forward to the callbacks. Refresh calls the same
                    // refreshMessages that MessagesScreen already polls.
                    IconButton(onClick = onRefresh) { Text("⟳") }
                    IconButton(onClick = onStartAudioCall) { Text("☎") }
                    IconButton(onClick = onStartVideoCall) { Text("▶") }
                }
            }
        }

        // Message thread
        if (threadMessages.isEmpty()) {
            // The empty state also takes weight(1f), so the input bar stays at the bottom even
            // before the first message.
            Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("💬", fontSize = 36.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Start a direct conversation with @${otherUser.username}", color = FishTokTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
        } else {
            // No list state is passed, so the thread opens at its first item in list order.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(threadMessages) { msg ->
                    val isMine = msg.fromUsername.equals(myUsername, true) || msg.fromUserId == myId
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start) {
                        // The small 4 dp corner sits at the bottom on the sender's side:
                        // bottom-end for my bubbles on the right and bottom-start for theirs on
                        // the left. Each bubble is capped at 280 dp wide.
                        Surface(
                            shape = RoundedCornerShape(
                                topStart = 18.dp,
                                topEnd = 18.dp,
                                bottomStart = if (isMine) 18.dp else 4.dp,
                                bottomEnd = if (isMine) 4.dp else 18.dp
                            ),
                            color = if (isMine) FishTokSecondary else FishTokCardBg,
                            border = BorderStroke(1.dp, if (isMine) FishTokSecondary else FishTokBorder),
                            modifier = Modifier.widthIn(max = 280.dp)
                        ) {
                            Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                                // My bubbles use the accent fill, so their text and time switch to
                                // a fixed dark colour to stay readable on it.
                                Text(msg.text, color = if (isMine) Color(0xFF07111F) else FishTokTextPrimary, fontSize = 12.sp)
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                    Text(msg.createdAt.formatMessageTime(), color = if (isMine) Color(0xFF07111F) else FishTokTextSecondary, fontSize = 7.sp)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Message input bar with text field and send button
        Surface(color = FishTokCardBg, border = BorderStroke(1.dp, FishTokBorder)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field grows to at most three lines and then scrolls inside. Pressing enter
                // adds a newline rather than sending; only the button sends.
                OutlinedTextField(
                    value = messageText,
                    onValueChange = { messageText = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message @${otherUser.username}...", color = FishTokTextSecondary, fontSize = 12.sp) },
                    maxLines = 3,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = FishTokTextPrimary,
                        unfocusedTextColor = FishTokTextPrimary,
                        focusedContainerColor = FishTokDarkBg,
                        unfocusedContainerColor = FishTokDarkBg,
                        focusedBorderColor = FishTokSecondary,
                        unfocusedBorderColor = FishTokBorder
                    )
                )
                IconButton(
                    onClick = {
                        if (messageText.isNotBlank()) {
                            onSendMessage(messageText.trim())
                            messageText = ""
                        }
                    },
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(FishTokSecondary)
                ) {
                    Text("➤")
                }
            }
        }
    }
}
