/*
 * Routes a WebView's chrome events into Compose state and gates the page's file-picker and camera
 * or microphone requests. A file request goes to the external picker launcher only when the page
 * URL passes isTrustedUploadOrigin, and its callback is parked in fileChooserCallbackState so it
 * can be answered later or cancelled. Media requests are granted only for resources the app
 * already holds at runtime, and only when the origin is https on the default port and matches the
 * host of the constructor's request. Progress and title events write straight into the injected
 * state holders.
 */
package com.tellemex.ui.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class InAppBrowserChromeClient(
    private val fileChooserLauncher:    ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val ctx:                    Context,
    private val fileChooserCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val request:                InAppBrowserRequest,
    private val loadingProgressState:   MutableIntState,
    private val isLoadingState:         MutableState<Boolean>,
    private val canGoBackState:         MutableState<Boolean>,
    private val canGoForwardState:      MutableState<Boolean>,
    private val pageTitleState:         MutableState<String>,
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView:          WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // A previous chooser that never returned is answered with null first, because WebView
        // expects each callback to receive exactly one value and a pending one can stop later
        // choosers from opening.
        fileChooserCallbackState.value?.onReceiveValue(null)
        fileChooserCallbackState.value = null

        // Allow file upload only for the trusted origin when inside in-app browser
        if (isTrustedUploadOrigin(webView?.url) && fileChooserParams != null) {
            // Stored before launching so the picker result can be delivered to it; if the launch
            // throws, the catch clears it again.
            fileChooserCallbackState.value = filePathCallback
            try {
                val intent = fileChooserParams.createIntent()
                // Asks for read access to any content URIs the picker returns.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                fileChooserLauncher.launch(intent)
            } catch (_: Exception) {
                fileChooserCallbackState.value?.onReceiveValue(null)
                fileChooserCallbackState.value = null
                Toast.makeText(ctx, "Unable to open the file picker. Please try again.", Toast.LENGTH_LONG).show()
            }
            // Returning true tells WebView this client owns the callback, even when the picker
            // failed and null was already delivered.
            return true
        }

        // Deny all other file requests
        filePathCallback?.onReceiveValue(null)
        // Returns true here too because the callback has already been answered with null; false
        // would mean WebView applies its default handling.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // A null request is neither granted nor denied.
        request ?: return

        // Missing hosts become empty strings, so two missing hosts compare equal, but the literal
        // host check below still rejects them.
        val originHost = request.origin.host?.lowercase().orEmpty()
        // this.request is the constructor's InAppBrowserRequest, shadowed by the parameter of the
        // same name.
        val requestHost = Uri.parse(this.request.url).host?.lowercase().orEmpty()
        val hasAudio = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val hasCamera = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        // Keeps only audio or video capture entries whose runtime permission is granted and drops
        // any other resource type; for example, a page asking for audio and video while only
        // CAMERA is granted gets just the video entry.
        val grantedResources = request.resources.filter { r ->
            (r == PermissionRequest.RESOURCE_AUDIO_CAPTURE && hasAudio) ||
                (r == PermissionRequest.RESOURCE_VIDEO_CAPTURE && hasCamera)
        }.toTypedArray()
        // Grant only for the trusted fishtok.org origin + matching in-app request host.
        // Grant only the capability that was explicitly requested and runtime-approved.
        if (request.origin.scheme == "https" &&
            originHost == "fishtok.org" &&
            originHost == requestHost &&
            request.origin.port in listOf(-1, 443) &&
            grantedResources.isNotEmpty()
        ) {
            // Only the filtered subset is granted, not the full requested array.
            request.grant(grantedResources)
        } else {
            // Denied when any origin check fails or when no requested resource is
            // runtime-approved.
            request.deny()
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Loading is reported for every value below 100.
        loadingProgressState.intValue = newProgress
        isLoadingState.value = newProgress < 100
        // A null view reads as false for both navigation flags.
        canGoBackState.value = view?.canGoBack() == true
        canGoForwardState.value = view?.canGoForward() == true
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // A blank title, or one starting with http, leaves the previous title in place.
        if (!title.isNullOrBlank() && !title.startsWith("http")) {
            pageTitleState.value = title
        }
    }
}
