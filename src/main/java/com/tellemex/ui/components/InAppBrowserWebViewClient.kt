/*
 * Tracks navigation for the in-app browser, filters which URLs the WebView may load, and seeds the
 * site's login session once. Each page start cancels any pending file-chooser callback and enables
 * content access only for URLs accepted by isTrustedUploadOrigin. When the first matching page
 * finishes, the token and user JSON from request are written into localStorage,
 * sessionBootstrappedState is set, and the requested URL is reloaded. Link taps are blocked for
 * local and script schemes, close the browser through onDismiss for the call-ended link, go to
 * other apps for other non-web schemes, and are left to WebView for http and https.
 */
package com.tellemex.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class InAppBrowserWebViewClient(
    private val fileChooserCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val isLoadingState:           MutableState<Boolean>,
    private val hasLoadErrorState:        MutableState<Boolean>,
    private val currentUrlState:          MutableState<String>,
    private val canGoBackState:           MutableState<Boolean>,
    private val canGoForwardState:        MutableState<Boolean>,
    private val request:                  InAppBrowserRequest,
    private val sessionBootstrappedState: MutableState<Boolean>,
    private val onDismiss:                () -> Unit,
    private val ctx:                      Context,
    private val errorMessageState:        MutableState<String>,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // A chooser left open from the previous page is answered with null so its callback is not
        // held across navigation.
        fileChooserCallbackState.value?.onReceiveValue(null)
        fileChooserCallbackState.value = null
        // Re-evaluated on every page, so content access is switched off again once the WebView
        // leaves the accepted origin.
        view?.settings?.allowContentAccess = isTrustedUploadOrigin(url)
        isLoadingState.value = true
        hasLoadErrorState.value = false
        // A null URL keeps the last known value.
        url?.let { currentUrlState.value = it }
        canGoBackState.value = view?.canGoBack() == true
        canGoForwardState.value = view?.canGoForward() == true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoadingState.value = false
        url?.let { currentUrlState.value = it }
        canGoBackState.value = view?.canGoBack() == true
        canGoForwardState.value = view?.canGoForward() == true

        // Bootstrap session from native credentials (one-time).
        // Host+scheme+port whitelist ensures token is never injected into external domains.
        val requestHost = Uri.parse(request.url).host?.lowercase()
        // pageHost is null when url is null, which fails the equality check below.
        val pageHost = url?.let { Uri.parse(it).host?.lowercase() }
        val token = request.sessionToken
        // All seven conditions must hold: not yet bootstrapped, a non-blank token, the literal
        // host for both the requested URL and the finished page, and https on the default port for
        // both.
        if (!sessionBootstrappedState.value &&
            !token.isNullOrBlank() &&
            requestHost == "fishtok.org" &&
            pageHost == "fishtok.org" &&
            Uri.parse(request.url).scheme == "https" &&
            Uri.parse(request.url).port in listOf(-1, 443) &&
            (url?.let { Uri.parse(it).scheme == "https" && Uri.parse(it).port in listOf(-1, 443) } == true)
        ) {
            // JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes
            // and control characters, so each value enters the script as one string literal.
            val tokenJs = JSONObject.quote(token)
            // A missing user JSON is stored as an empty object, as a string and not parsed.
            val userJs = JSONObject.quote(request.sessionUserJson ?: "{}")
            val js = "localStorage.setItem('fishtok_token', $tokenJs);localStorage.setItem('fishtok_user', $userJs);"
            // The flag is set, and the original URL reloaded, only after the script has run, so
            // the reloaded page starts with the stored values and its own onPageFinished fails the
            // first condition.
            view?.evaluateJavascript(js) {
                sessionBootstrappedState.value = true
                view.loadUrl(request.url)
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With no URL, false lets WebView load normally.
        val url = request?.url?.toString() ?: return false
        val scheme = request.url?.scheme?.lowercase()
        // True cancels the load, so these schemes are dropped without notice.
        if (scheme in listOf("file", "content", "data", "javascript")) return true
        // fishtok://call-ended closes the browser
        if (scheme == "fishtok" && request.url?.host == "call-ended") {
            onDismiss()
            return true
        }
        // For example, a mailto: link gets an ACTION_VIEW intent; if no app handles it,
        // startActivity throws and false hands the URL back to WebView.
        if (scheme != "http" && scheme != "https") {
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // NEW_TASK is required when ctx is not an Activity context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                ctx.startActivity(intent)
                true
            } catch (_: Exception) { false }
        }
        // Set before the load begins; onPageStarted then overwrites it with the URL WebView
        // actually loads.
        currentUrlState.value = url
        return false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource failures are ignored; only a failed main document marks the page as errored.
        if (request?.isForMainFrame == true) {
            hasLoadErrorState.value = true
            errorMessageState.value = error?.description?.toString() ?: "Network error occurred."
        }
    }
}
