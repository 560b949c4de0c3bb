/*
 * Builds the home feed: a horizontal strip with a refresh button, live streams and angler stories
 * sits above a vertical pager of full-height video pages. The feed, story and live lists come from
 * the view model's flows. Each page builds its own ExoPlayer, keyed on the video URL and reading
 * through the shared playback cache. It releases that player when the page leaves composition or
 * the URL changes. Every action on a page (follow, like, comment, save, share, join live) calls
 * back into the view model. The page then redraws from whatever VideoPost it is handed next.
 */
package com.tellemex.ui.screens

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.tellemex.data.model.VideoPost
import com.tellemex.ui.components.VideoPlaybackCache
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokLiveRed
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel

@Composable
fun HomeScreen(viewModel: FishTokViewModel) {
    val videos by viewModel.videos.collectAsState()
    val stories by viewModel.topAnglers.collectAsState()
    val liveStreams by viewModel.liveStreams.collectAsState()
    // isOnline and appSettings stay State objects rather than delegated values, because they are
    // passed whole into the story item content.
    val isOnline = viewModel.isOnline.collectAsState()
    val appSettings = viewModel.appSettings.collectAsState()
    // The page count is a lambda read by the pager state, so it follows the current videos list as
    // it grows or shrinks.
    val pagerState = rememberPagerState { videos.size }

    Column(Modifier.fillMaxSize().background(FishTokDarkBg)) {
        // Live streams to join first, then the angler stories.
        LazyRow(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // On-demand sync of the feed, marketplace and creators.
            item {
                TextButton(onClick = { viewModel.triggerBackgroundSync() }) { Text("Refresh", color = FishTokSecondary) }
            }
            // Each live chip shows only the streamer's username, and tapping it hands that stream
            // to joinLiveStream.
            items(liveStreams) { stream ->
                Surface(
                    Modifier.clickable { viewModel.joinLiveStream(stream) },
                    shape = RoundedCornerShape(12.dp),
                    color = FishTokLiveRed
                ) {
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                        Text("LIVE", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        Text("@${stream.username}", color = Color.White, fontSize = 11.sp)
                    }
                }
            }
            // The suppression covers the unchecked cast of the content object to the composable
            // item lambda type that items expects.
            @Suppress("UNCHECKED_CAST")
            items(
                stories.size,
                contentType = HomeItemsContentTypeLambda(HomeItemsNullLambda, stories),
                itemContent = HomeItemsContentLambda(stories, viewModel, isOnline, appSettings) as @Composable LazyItemScope.(Int) -> Unit
            )
        }
        // An empty feed shows a note in place of the pager, so the pager is only built when there
        // is at least one page.
        if (videos.isEmpty()) {
            Text("No videos yet", color = FishTokTextSecondary, modifier = Modifier.padding(16.dp))
        } else {
            // weight(1f) gives the pager all the height left under the strip. Each page looks up
            // its video by index in the current list.
            VerticalPager(pagerState, Modifier.fillMaxWidth().weight(1f)) { page ->
                FeedVideoPage(videos[page], viewModel)
            }
        }
    }
}

// One full-height feed page: the playing video, double-tap heart, captions and actions.
@OptIn(UnstableApi::class)
@Composable
private fun FeedVideoPage(video: VideoPost, viewModel: FishTokViewModel) {
    val context = LocalContext.current
    // Flag for the double-tap heart overlay; the double-tap handler sets it and the effect further
    // down is handed it.
    val showHeart = remember { mutableStateOf(false) }
    // A new player is built only when the video URL changes. Other changes to the VideoPost, such
    // as its like count, reuse the same player and keep its position.
    val player = remember(video.videoUrl) {
        // Reads go through the app-wide playback cache and fall back to the default upstream
        // source for anything not cached, so replaying a clip can be served from the cache.
        val cached = CacheDataSource.Factory()
            .setCache(VideoPlaybackCache.get(context))
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context))
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cached))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(video.videoUrl))
                // The clip loops forever, and because playWhenReady is set before prepare, it
                // starts as soon as it has loaded.
                repeatMode = Player.REPEAT_MODE_ONE
                playWhenReady = true
                prepare()
            }
    }
    // Keyed on the player, so the old player is released when a new URL builds a new one, and also
    // when the page leaves composition. Without this, every page scrolled past would keep its
    // player alive.
    DisposableEffect(player) { onDispose { player.release() } }

    Box(Modifier.fillMaxSize()) {
        // The built-in controller is turned off; playback is controlled through the tap overlay
        // drawn above the video.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; this.player = player } },
            modifier = Modifier.fillMaxSize()
        )
        // Tap pauses or resumes; double tap likes (never unlikes) and shows the heart.
        Box(
            Modifier.fillMaxSize().pointerInput(video.id) {
                // Keyed on the video id, so the gesture handler restarts when this slot shows a
                // different post.
                detectTapGestures(
                    onTap = { player.playWhenReady = !player.playWhenReady },
                    onDoubleTap = {
                        showHeart.value = true
                        if (!video.isLiked) viewModel.toggleLike(video)
                    }
                )
            }
        )
        // While the flag is set, the heart is drawn centred. The effect is keyed on Unit, so
        // HomeScreenHeartReset starts once each time the heart appears and is given the flag.
        if (showHeart.value) {
            LaunchedEffect(Unit, block = HomeScreenHeartReset(showHeart))
            Icon(Icons.Default.Favorite, null, tint = FishTokLike, modifier = Modifier.size(96.dp).align(Alignment.Center))
        }
        // Captions take the lower-left three quarters of the width, so they stay clear of the
        // action column on the right.
        Column(Modifier.align(Alignment.BottomStart).padding(12.dp).fillMaxWidth(0.75f)) {
            Text("@${video.username}", color = FishTokTextPrimary, fontWeight = FontWeight.Bold)
            Text(video.title, color = FishTokTextPrimary, fontSize = 14.sp)
            if (video.description.isNotBlank()) Text(video.description, color = FishTokTextSecondary, fontSize = 12.sp, maxLines = 2)
            Text("${video.fishType} · ${video.location}", color = FishTokSecondary, fontSize = 11.sp)
        }
        Column(
            Modifier.align(Alignment.CenterEnd).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Join Live appears only for posts flagged as live, and it hands the post itself to
            // joinLiveStream.
            if (video.isLive) {
                Button(
                    onClick = { viewModel.joinLiveStream(video) },
                    colors = ButtonDefaults.buttonColors(containerColor = FishTokLiveRed)
                ) { Text("Join Live") }
            }
            // Follow and Save show their state in the label and pass a null content description.
            // Like and Comments show their counts and carry a description. Like uses the like
            // colour when liked.
            FeedAction(Icons.Default.PersonAdd, if (video.isFollowing) "Following" else "Follow", null) { viewModel.toggleFollow(video) }
            FeedAction(if (video.isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "${video.likes}", "Like", if (video.isLiked) FishTokLike else FishTokTextPrimary) { viewModel.toggleLike(video) }
            FeedAction(Icons.AutoMirrored.Filled.Comment, "${video.comments}", "Comments") { viewModel.openComments(video) }
            FeedAction(if (video.isSaved) Icons.Default.Bookmark else Icons.Default.BookmarkBorder, if (video.isSaved) "Saved" else "Save", null) { viewModel.toggleSave(video) }
            FeedAction(Icons.Default.Share, "Share", null) { viewModel.openShare(video) }
        }
    }
}

/**
 * One icon above one label. The whole column is the click target, and the tint defaults to the
 * primary text colour.
 */
@Composable
private fun FeedAction(icon: ImageVector, label: String, description: String?, tint: Color = FishTokTextPrimary, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, description, tint = tint, modifier = Modifier.size(30.dp))
        Text(label, color = FishTokTextPrimary, fontSize = 11.sp)
    }
}
