/*
 * Clears the map's loading flag once the page finishes, fails to load, or loses its renderer, so a
 * spinner bound to that state cannot stay up forever.
 */
package com.tellemex.ui.screens

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class UKOpenMapViewWebViewClient(
    private val isMapLoading: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        super.onPageFinished(view, url)
        isMapLoading.value = false
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        isMapLoading.value = false
        // Returning true tells WebView the app handled the renderer loss, so the app process is
        // not killed along with it.
        return true
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        isMapLoading.value = false
    }
}
