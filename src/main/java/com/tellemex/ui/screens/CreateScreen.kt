package com.tellemex.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel

private val FISH_TYPES = listOf("Carp", "Pike", "Bass", "Trout", "Salmon", "Perch", "Bream", "Tench", "Roach", "Barbel", "Cod", "Mackerel")

@Composable
fun CreateScreen(viewModel: FishTokViewModel) {
    val isLiveStreaming by viewModel.isLiveStreaming.collectAsState()
    var mode by remember { mutableStateOf(CreateMode.UPLOAD_VIDEO) }
    if (isLiveStreaming) {
        LiveBroadcastingStudio(viewModel)
        return
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(FishTokDarkBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(mode == CreateMode.UPLOAD_VIDEO, { mode = CreateMode.UPLOAD_VIDEO }, { Text("Upload") })
            FilterChip(mode == CreateMode.GO_LIVE, { mode = CreateMode.GO_LIVE }, { Text("Go Live") })
        }
        when (mode) {
            CreateMode.UPLOAD_VIDEO -> UploadVideoForm(viewModel)
            CreateMode.GO_LIVE -> GoLiveForm(viewModel)
        }
    }
}

@Composable
private fun UploadVideoForm(viewModel: FishTokViewModel) {
    val uploading by viewModel.getVideoUploading().collectAsState()
    val uploadError by viewModel.getVideoUploadError().collectAsState()
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    val fishType = remember { mutableStateOf(FISH_TYPES.first()) }
    var location by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf("") }
    var videoUri by remember { mutableStateOf<Uri?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) videoUri = uri
    }

    Text("Share your catch", color = FishTokSecondary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
    OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
    Text("Fish type", color = FishTokTextSecondary, fontSize = 12.sp)
    FishTypeChips(fishType)
    OutlinedTextField(location, { location = it }, Modifier.fillMaxWidth(), label = { Text("Location") }, singleLine = true)
    OutlinedTextField(tags, { tags = it }, Modifier.fillMaxWidth(), label = { Text("Tags (comma separated)") }, singleLine = true)
    OutlinedButton(onClick = { picker.launch("video/*") }) { Text(if (videoUri == null) "Pick Video" else "Change Video") }
    videoUri?.let { Text(it.lastPathSegment ?: it.toString(), color = FishTokTextSecondary, fontSize = 12.sp) }
    uploadError?.let { Text(it, color = Color(0xFFEF4444), fontSize = 12.sp) }
    Button(
        onClick = {
            videoUri?.let { uri ->
                val tagList = tags.split(',').map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }
                viewModel.uploadVideo(title, description, fishType.value, location, tagList, uri)
            }
        },
        enabled = !uploading && videoUri != null,
        modifier = Modifier.fillMaxWidth()
    ) { Text(if (uploading) "Uploading…" else "Upload Video") }
    OutlinedButton(onClick = { viewModel.openUploadStudio() }, Modifier.fillMaxWidth()) { Text("Open Web Upload Studio") }
}

@Composable
private fun GoLiveForm(viewModel: FishTokViewModel) {
    val context = LocalContext.current
    var title by remember { mutableStateOf("") }
    val fishType = remember { mutableStateOf(FISH_TYPES.first()) }
    val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (needed.all { granted[it] == true }) viewModel.startLiveStream(title, fishType.value)
        else viewModel.callErrorMessage.value = "Camera and microphone permission is required to go live."
    }

    Text("Go live from the bank", color = FishTokSecondary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Live title") }, singleLine = true)
    Text("Target fish", color = FishTokTextSecondary, fontSize = 12.sp)
    FishTypeChips(fishType)
    Button(
        onClick = {
            if (needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
                viewModel.startLiveStream(title, fishType.value)
            } else {
                permissionLauncher.launch(needed)
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Start Live Stream") }
    OutlinedButton(onClick = { viewModel.openLiveStudio() }, Modifier.fillMaxWidth()) { Text("Open Web Live Studio") }
}

@Composable
private fun FishTypeChips(fishType: MutableState<String>) {
    val content = remember(fishType) { UploadVideoFormItemContent(FISH_TYPES, fishType) }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(FISH_TYPES.size, contentType = UploadVideoFormItemContentType(UploadVideoFormItemKeyDefault, FISH_TYPES)) {
            content(this, it)
        }
    }
}
