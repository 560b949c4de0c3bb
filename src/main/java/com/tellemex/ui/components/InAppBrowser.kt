package com.tellemex.ui.components

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tellemex.ui.theme.fishTokDarkBg
import com.tellemex.ui.theme.fishTokLiveRed
import com.tellemex.ui.theme.fishTokSecondary
import com.tellemex.ui.theme.fishTokTextPrimary
import com.tellemex.ui.theme.fishTokTextSecondary

// A page to open in the in-app browser; the session is handed only to the first-party site.
data class InAppBrowserRequest(
    val url: String,
    val title: String? = null,
    val sessionToken: String? = null,
    val sessionUserJson: String? = null,
)

@Composable
fun FishTokInAppBrowserDialog(request: InAppBrowserRequest, onDismiss: () -> Unit) = key(request) {
    val ctx = LocalContext.current
    // The page can close the browser (fishtok://call-ended); it calls the latest onDismiss.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val fileChooserCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val hasLoadError = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val currentUrl = remember { mutableStateOf(request.url) }
    val canGoBack = remember { mutableStateOf(false) }
    val canGoForward = remember { mutableStateOf(false) }
    val sessionBootstrapped = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }
    val pageTitle = remember { mutableStateOf(request.title ?: request.url) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    val fileChooserLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        fileChooserCallback.value?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        fileChooserCallback.value = null
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(fishTokDarkBg)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { webView?.goBack() }, enabled = canGoBack.value) { Text("Back") }
                TextButton(onClick = { webView?.goForward() }, enabled = canGoForward.value) { Text("Forward") }
                Column(Modifier.weight(1f)) {
                    Text(pageTitle.value, color = fishTokTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(currentUrl.value, color = fishTokTextSecondary, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                TextButton(onClick = onDismiss) { Text("Close", color = fishTokSecondary) }
            }
            if (isLoading.value) {
                LinearProgressIndicator(progress = { progress.intValue / 100f }, modifier = Modifier.fillMaxWidth(), color = fishTokSecondary)
            }
            if (hasLoadError.value) {
                Text(errorMessage.value, color = fishTokLiveRed, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
            }
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.mediaPlaybackRequiresUserGesture = false
                        webViewClient = InAppBrowserWebViewClient(
                            fileChooserCallback, isLoading, hasLoadError, currentUrl, canGoBack, canGoForward,
                            request, sessionBootstrapped, { currentOnDismiss() }, ctx, errorMessage,
                        )
                        webChromeClient = InAppBrowserChromeClient(
                            fileChooserLauncher, ctx, fileChooserCallback, request, progress,
                            isLoading, canGoBack, canGoForward, pageTitle,
                        )
                        loadUrl(request.url)
                        webView = this
                    }
                },
                onRelease = { it.destroy() },
                modifier = Modifier.weight(1f).fillMaxWidth()
            )
        }
    }
}
