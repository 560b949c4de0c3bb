/*
 * Shows a joined live stream in a full-screen Dialog. Inside are the stream video on a WebRTC
 * renderer handed to the view model, the shared stats row without a timer, a title line, the
 * comments panel, and Like and Leave buttons. The viewer, like and comment counts come from the
 * same view model flows that the broadcaster screen reads. Dismissing the dialog, pressing back
 * and tapping Leave all call leaveLiveStream. Nothing in this code closes the dialog by itself.
 */
package com.tellemex.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tellemex.data.model.LiveStream
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokLiveRed
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.viewmodel.FishTokViewModel
import livekit.org.webrtc.SurfaceViewRenderer

// A joined live stream, drawn over the app (in a full-screen dialog, so the app's bars do not
// cover its controls): video, viewer count, like, comments and leave.
@Composable
fun LiveViewingStudio(video: LiveStream, viewModel: FishTokViewModel) = Dialog(
    onDismissRequest = { viewModel.leaveLiveStream() },
    properties = DialogProperties(usePlatformDefaultWidth = false)
) {
    val viewers by viewModel.liveStreamViewers.collectAsState()
    val likes by viewModel.liveStreamLikes.collectAsState()
    val comments by viewModel.liveComments.collectAsState()
    // Back is caught here as well as through onDismissRequest. Both paths only call
    // leaveLiveStream.
    BackHandler { viewModel.leaveLiveStream() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // As on the broadcaster screen, the renderer goes to attachLivePreview once, when the view
        // is created.
        AndroidView(
            factory = { SurfaceViewRenderer(it).also { renderer -> viewModel.attachLivePreview(renderer) } },
            modifier = Modifier.fillMaxSize()
        )
        Column(Modifier.align(Alignment.TopStart).padding(12.dp)) {
            // Passing null hides the timer, since a viewer has no elapsed broadcast time to show.
            LiveStatsRow(viewers, likes, null)
            Text(video.title, color = FishTokTextPrimary, fontWeight = FontWeight.Bold)
            Text("@${video.username} · ${video.fishType}", color = FishTokSecondary, fontSize = 12.sp)
        }
        Column(Modifier.align(Alignment.BottomCenter).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            LiveCommentsPanel(comments) { viewModel.postLiveComment(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is no liked state here. Each tap asks the view model to add another like.
                Button(
                    onClick = { viewModel.addLiveStreamLike() },
                    colors = ButtonDefaults.buttonColors(containerColor = FishTokLike)
                ) { Text("Like") }
                OutlinedButton(onClick = { viewModel.leaveLiveStream() }) { Text("Leave") }
            }
        }
    }
}
