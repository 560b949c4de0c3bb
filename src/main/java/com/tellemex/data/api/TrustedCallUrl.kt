package com.tellemex.data.api

import com.tellemex.ui.components.isTrustedUploadOrigin

object TrustedCallUrl {
    // Call rooms open only on the app's own HTTPS origin, the same origin the upload page must have.
    fun isTrusted(url: String): Boolean = isTrustedUploadOrigin(url)
}
