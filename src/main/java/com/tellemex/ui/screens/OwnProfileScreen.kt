/*
 * Shows the signed-in user's profile: a banner with the avatar over its edge, name and counts,
 * profile actions, a paged list of their videos with confirmed deletion, and a followers or
 * following dialog. The paging state lives in seven MutableState holders that ProfileScreen
 * remembers and passes, as a group, to its page loaders. loadProfilePage takes the same seven
 * holders and writes them from a coroutine. The screen reads those holders while it draws, so each
 * write redraws the list, the counts and the footer. View-model flows supply the user and the
 * follow list, and view-model calls handle edits, deletes and navigation.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import com.tellemex.ui.theme.FishTokAccent
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel
import kotlinx.coroutines.launch

/**
 * Asked for as the page limit, and used to guess whether more pages exist when the server sends no
 * page count.
 */
private const val PROFILE_PAGE_SIZE = 12

// Loads the page after profilePage of the user's own videos; page 1 replaces the list, later pages append.
suspend fun loadProfilePage(
    user: UserProfile,
    profileBusy: MutableState<Boolean>,
    profileMore: MutableState<Boolean>,
    profileError: MutableState<String?>,
    profilePage: MutableState<Int>,
    userVideos: MutableState<List<VideoPost>>,
    profileTotal: MutableState<Int>,
) {
    // Page 0 means nothing is loaded yet, so the first call asks for page 1.
    val next = profilePage.value + 1
    // Busy is set and the old error is cleared before the request, so the footer shows Loading and
    // no stale error stays on screen.
    profileBusy.value = true
    profileError.value = null
    try {
        val body = FishTokApiClient.apiService.getUserVideos(userId = user.id, page = next, limit = PROFILE_PAGE_SIZE).body()
        // A missing body, or one whose error field has text, counts as a failure.
        if (body == null || !body.error.isNullOrBlank()) {
            // The server's own error text is shown when there is one; a missing body gets the
            // fixed message.
            profileError.value = body?.error ?: "Unable to load your videos."
            // The early return leaves the list and the page counter as they were, and the finally
            // block still clears busy.
            return
        }
        val page = body.list
        // Page 1 replaces the list, and later pages are added to the end. For example, two full
        // pages give 12 + 12 = 24 rows.
        userVideos.value = if (next == 1) page else userVideos.value + page
        // The counter moves on only after a success, so a failed load asks for the same page again
        // next time.
        profilePage.value = next
        profileTotal.value = body.total?.toString()?.toDoubleOrNull()?.toInt() ?: userVideos.value.size
        // With a page count, more pages exist while next is below it; for example, next = 3 and
        // totalPages = 3 gives false. With no page count, only a full page of 12 suggests there is
        // another.
        profileMore.value = body.totalPages?.let { next < it } ?: (page.size == PROFILE_PAGE_SIZE)
    } catch (e: Exception) {
        // A thrown exception becomes the error text, and the loaded list stays as it was.
        profileError.value = e.message ?: "Unable to load your videos."
    } finally {
        // This runs on success, early return and exception alike, so busy never stays set.
        profileBusy.value = false
    }
}

/**
 * Profile screen for the signed-in user. The video list is driven by the remembered paging
 * holders, and dialogs are driven by pendingDelete and the view model's follow list.
 */
@Composable
fun ProfileScreen(
    viewModel: FishTokViewModel,
    modifier: Modifier = Modifier
) {
    val currentUser by viewModel.currentUser.collectAsState()
    val followList by viewModel.activeFollowList.collectAsState()
    // Nothing is drawn while no user is signed in. The holders below are only remembered once a
    // user exists.
    val user = currentUser ?: return
    // These are kept as MutableState objects rather than delegated vars, so the loaders can
    // receive them and write them from a coroutine.
    val profileBusy = remember { mutableStateOf(false) }
    val profileMore = remember { mutableStateOf(false) }
    val profileError = remember { mutableStateOf<String?>(null) }
    val profilePage = remember { mutableStateOf(0) }
    val userVideos = remember { mutableStateOf(emptyList<VideoPost>()) }
    val profileTotal = remember { mutableStateOf(0) }
    // Each increment is a new key for the LaunchedEffect, which restarts the first-page load.
    var reload by remember { mutableIntStateOf(0) }
    // A non-null value opens the delete confirmation dialog for that video.
    var pendingDelete by remember { mutableStateOf<VideoPost?>(null) }
    // Coroutines started on this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // First page on opening, on another user and on refresh.
    LaunchedEffect(user.id, reload) {
        // The counter goes back to 0, its starting value, so a refresh or a change of user does
        // not carry on from the old page count.
        profilePage.value = 0
        // A change to user.id or reload cancels this effect and starts a new one, so a load still
        // running for the old key is dropped.
        profileLoadPageFirst(user, profileBusy, profileMore, profileError, profilePage, userVideos, profileTotal)
    }

    // Items in order: header, profile info, one row per video, then the loading or load-more
    // footer.
    LazyColumn(modifier.fillMaxSize().background(FishTokDarkBg), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // The box is 190dp and the banner is 140dp. The 90dp avatar sits at the bottom, so it
            // starts at 100dp and overlaps the banner by 40dp.
            Box(Modifier.fillMaxWidth().height(190.dp)) {
                // Banner with edit and settings on its top edge; the avatar overlaps its bottom.
                Box(Modifier.fillMaxWidth().height(140.dp).background(FishTokCardBg)) {
                    // With no cover image, the plain card colour is the banner.
                    if (user.coverImage.isNotEmpty()) {
                        AsyncImage(model = user.coverImage, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    Row(Modifier.align(Alignment.TopEnd).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            onClick = { viewModel.activeEditProfileDialog.value = true },
                            shape = RoundedCornerShape(12.dp),
                            color = FishTokDarkBg.copy(alpha = 0.7f),
                            content = ProfileScreenSlots.editBannerLabel
                        )
                        // Opens the settings dialog through the view model's flag.
                        IconButton(onClick = { viewModel.activeSettingsDialog.value = true }, content = ProfileScreenSlots.settingsIcon)
                    }
                }
                Box(
                    Modifier.align(Alignment.BottomStart).padding(start = 16.dp).size(90.dp).clip(CircleShape)
                        .background(FishTokAccent).border(2.dp, FishTokSecondary, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (user.avatar.isNotEmpty()) {
                        AsyncImage(model = user.avatar, contentDescription = user.username, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        // Without an avatar, the first two letters of the username are shown in
                        // capitals; "angler" becomes "AN".
                        Text(user.username.take(2).uppercase(), color = FishTokTextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // A blank display name falls back to the username.
                Text(user.displayName.ifBlank { user.username }, color = FishTokTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("@${user.username}", color = FishTokSecondary, fontSize = 12.sp)
                if (user.bio.isNotBlank()) Text(user.bio, color = FishTokTextSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // The video count comes from the loader's total, not from the user profile,
                    // and tapping it does nothing.
                    ProfileCount(profileTotal.value, "Videos") {}
                    // true asks the view model for followers, and false below asks for following.
                    ProfileCount(user.followers, "Followers") { viewModel.openOwnFollowList(true) }
                    ProfileCount(user.following, "Following") { viewModel.openOwnFollowList(false) }
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { viewModel.activeEditProfileDialog.value = true }, content = ProfileScreenSlots.editProfileLabel)
                    OutlinedButton(onClick = { viewModel.logout() }, border = BorderStroke(1.dp, FishTokLike), content = ProfileScreenSlots.logOutLabel)
                    // Besides the view model's refresh, this bumps reload so the video list is
                    // loaded again from the first page.
                    TextButton(onClick = { viewModel.refreshOwnProfile(); reload++ }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("Refresh", color = FishTokSecondary, fontSize = 11.sp, softWrap = false) }
                }
                Spacer(Modifier.height(6.dp))
                Text("My Videos", color = FishTokTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Load errors show above the list, and any rows already loaded stay visible.
                profileError.value?.let { Text(it, color = FishTokLike, fontSize = 11.sp) }
                // Hidden while busy, so "No videos yet" does not flash during the first load.
                if (userVideos.value.isEmpty() && !profileBusy.value) Text("No videos yet", color = FishTokTextSecondary, fontSize = 12.sp)
            }
        }
        // Keying by id keeps each row's identity when a deleted video is removed. LazyColumn
        // requires unique keys, so the same id must not arrive twice across pages.
        items(userVideos.value, key = { it.id }) { video ->
            Surface(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                shape = RoundedCornerShape(12.dp),
                color = FishTokCardBg,
                border = BorderStroke(1.dp, FishTokBorder)
            ) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(
                        model = video.thumbnailUrl,
                        contentDescription = video.title,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(FishTokDarkBg),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(video.title, color = FishTokTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${video.views} views • ${video.likes} likes", color = FishTokTextSecondary, fontSize = 11.sp)
                    }
                    // This only records the choice and opens the confirmation dialog; nothing is
                    // deleted yet.
                    TextButton(onClick = { pendingDelete = video }) { Text("Delete video", color = FishTokLike, fontSize = 11.sp) }
                }
            }
        }
        item {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                // The footer shows Loading while busy, a load-more button when more pages exist,
                // and nothing otherwise.
                if (profileBusy.value) {
                    Text("Loading…", color = FishTokTextSecondary, fontSize = 12.sp)
                } else if (profileMore.value) {
                    // The next page loads on the screen's scope, so leaving the screen cancels it.
                    TextButton(onClick = {
                        scope.launch { profileLoadPageSecond(user, profileBusy, profileMore, profileError, profilePage, userVideos, profileTotal) }
                    }) { Text("Load more videos", color = FishTokSecondary) }
                }
            }
        }
    }

    // Delete a video after confirming; the row goes once the server has deleted it.
    pendingDelete?.let { video ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    viewModel.deleteVideo(video.id) {
                        // The row is removed only inside the view model's callback, and the total
                        // drops by one.
                        userVideos.value = userVideos.value.filter { it.id != video.id }
                        // The total is kept at zero or above: 1 becomes 0, and 0 stays 0.
                        profileTotal.value = (profileTotal.value - 1).coerceAtLeast(0)
                    }
                }, content = ProfileScreenSlots.deleteLabel)
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }, content = ProfileScreenSlots.cancelLabel) },
            title = ProfileScreenSlots.deleteVideoTitle,
            text = { Text(video.title) }
        )
    }

    // Followers / following of the signed-in angler; a row opens that angler's profile.
    followList?.let { state ->
        AlertDialog(
            onDismissRequest = { viewModel.closeFollowList() },
            confirmButton = { TextButton(onClick = { viewModel.closeFollowList() }, content = ProfileScreenSlots.closeLabel) },
            title = { Text(state.title) },
            text = {
                if (state.users.isEmpty()) {
                    // An empty follow list gets a message instead of an empty scroll area.
                    Text("No anglers yet", color = FishTokTextSecondary)
                } else {
                    // The height is capped at 360dp, so a long list scrolls inside the dialog.
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(state.users) { angler ->
                            Text(
                                "@${angler.username}",
                                color = FishTokTextPrimary,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // The follow list closes before the chosen angler's profile
                                    // opens.
                                    viewModel.closeFollowList()
                                    viewModel.viewUserProfile(angler)
                                }.padding(vertical = 10.dp)
                            )
                        }
                    }
                }
            }
        )
    }
}

/**
 * A count above its label; the whole column is the tap target for onClick.
 */
@Composable
private fun ProfileCount(count: Int, label: String, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$count", color = FishTokTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = FishTokTextSecondary, fontSize = 11.sp)
    }
}
