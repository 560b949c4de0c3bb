/*
 * Draws the broadcaster's live screen over a WebRTC SurfaceViewRenderer, which is handed to the
 * view model when the view is created. The title, timer, viewer and like counts, comments, mic,
 * camera and filter all come from view model flows, and each button calls back into it. The screen
 * keeps no state of its own apart from the comment draft inside the panel. A chosen filter is only
 * a translucent colour box drawn over the preview; the video itself is not changed. LiveStatsRow
 * and LiveCommentsPanel are also used by the viewer screen.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.tellemex.ui.theme.FishTokLiveRed
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.viewmodel.FishTokViewModel
import livekit.org.webrtc.SurfaceViewRenderer

// Tints laid over the camera preview for each live filter.
private val LIVE_FILTERS = mapOf(
    "None" to Color.Transparent,
    "Warm" to Color(0x33FF9800),
    "Cool" to Color(0x332196F3),
    "Mono" to Color(0x66000000)
)

// The broadcaster's studio while live: preview, timer, counters, comments and controls.
@Composable
fun LiveBroadcastingStudio(viewModel: FishTokViewModel) {
    val title by viewModel.liveStreamTitle.collectAsState()
    val fishType by viewModel.liveStreamFishType.collectAsState()
    val elapsed by viewModel.liveStreamElapsedSeconds.collectAsState()
    val viewers by viewModel.liveStreamViewers.collectAsState()
    val likes by viewModel.liveStreamLikes.collectAsState()
    val comments by viewModel.liveComments.collectAsState()
    val micMuted by viewModel.isMicMuted.collectAsState()
    val frontCamera by viewModel.isFrontCamera.collectAsState()
    val filter by viewModel.selectedLiveFilter.collectAsState()

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // factory runs only when the view is first created, so attachLivePreview is called once
        // per view and not on each recomposition.
        AndroidView(
            factory = { SurfaceViewRenderer(it).also { renderer -> viewModel.attachLivePreview(renderer) } },
            modifier = Modifier.fillMaxSize()
        )
        // A filter name missing from the map falls back to transparent, leaving the preview
        // unchanged. The overlay covers the whole screen and sits beneath the text and controls
        // drawn after it.
        Box(Modifier.fillMaxSize().background(LIVE_FILTERS[filter] ?: Color.Transparent))
        Column(Modifier.align(Alignment.TopStart).padding(12.dp)) {
            // Elapsed seconds are shown as mm:ss, so 125 gives 02:05. From 100 minutes on, the
            // minutes field simply widens: 6000 gives 100:00.
            LiveStatsRow(viewers, likes, "%02d:%02d".format(elapsed / 60, elapsed % 60))
            Text(title, color = FishTokTextPrimary, fontWeight = FontWeight.Bold)
            Text(fishType, color = FishTokSecondary, fontSize = 12.sp)
        }
        Column(Modifier.align(Alignment.BottomCenter).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            LiveCommentsPanel(comments) { viewModel.postLiveComment(it) }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chips follow the map's insertion order, with None first. A chip is selected
                // when its name equals the flow's value.
                items(LIVE_FILTERS.keys.toList()) { name ->
                    FilterChip(filter == name, { viewModel.setLiveFilter(name) }, { Text(name) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { viewModel.toggleMic() }) { Text(if (micMuted) "Unmute" else "Mute") }
                OutlinedButton(onClick = { viewModel.flipCamera() }) { Text(if (frontCamera) "Rear Camera" else "Front Camera") }
                OutlinedButton(onClick = { viewModel.openLiveStudio() }) { Text("Web Studio") }
            }
            Button(
                onClick = { viewModel.stopLiveStream() },
                colors = ButtonDefaults.buttonColors(containerColor = FishTokLiveRed),
                modifier = Modifier.fillMaxWidth()
            ) { Text("End Live") }
        }
    }
}

/**
 * A null elapsed hides the timer. This is how the viewer screen shows the same row without one.
 */
@Composable
internal fun LiveStatsRow(viewers: Int, likes: Int, elapsed: String?) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "LIVE",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            modifier = Modifier.background(FishTokLiveRed).padding(horizontal = 6.dp, vertical = 2.dp)
        )
        elapsed?.let { Text(it, color = Color.White, fontSize = 12.sp) }
        Text("$viewers viewers", color = Color.White, fontSize = 12.sp)
        Text("$likes likes", color = Color.White, fontSize = 12.sp)
    }
}

// Live comments, newest at the bottom, with a field to post one.
@Composable
internal fun LiveCommentsPanel(comments: List<String>, onSend: (String) -> Unit) {
    // asReversed gives a reversed view, remembered per list. With reverseLayout, index 0 is drawn
    // at the bottom. For example, comments a, b, c give shown c, b, a, so c sits at the bottom and
    // a at the top.
    val shown = remember(comments) { comments.asReversed() }
    // The item content object is rebuilt only when the reversed list changes.
    val content = remember(shown) { LiveBroadcastingStudioItemContent(shown) }
    // The draft is local to the panel and is lost when the panel leaves composition.
    var text by remember { mutableStateOf("") }
    // heightIn caps the list at 160dp. With reverseLayout, the list stays anchored at its bottom
    // as comments are added.
    LazyColumn(
        Modifier.fillMaxWidth().heightIn(max = 160.dp),
        reverseLayout = true,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        items(shown.size, contentType = LiveBroadcastingStudioItemContentType(LiveBroadcastingStudioItemKeyDefault, shown)) {
            content(this, it)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Add a comment") }, singleLine = true)
        // Send hands over the text as it stands, with no trimming or blank check here, and then
        // clears the field.
        TextButton(onClick = { onSend(text); text = "" }) { Text("Send") }
    }
}
