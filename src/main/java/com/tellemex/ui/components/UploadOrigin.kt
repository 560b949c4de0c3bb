/*
 * Accepts a URL only if it is https on the default port for the hard-coded host with no user-info;
 * null, unparsable or hostless URLs give false.
 */
package com.tellemex.ui.components

import java.net.URI

fun isTrustedUploadOrigin(url: String?): Boolean {
    return try {
        val uri = URI(url.orEmpty())
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("fishtok.org", ignoreCase = true) &&
            uri.port in listOf(-1, 443) &&
            uri.rawUserInfo == null
    } catch (_: Exception) {
        false
    }
}
