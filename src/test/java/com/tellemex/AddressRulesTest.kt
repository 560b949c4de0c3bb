/*
 * Pins down the address rules the client applies before using a URL. Profile image input is
 * trimmed, upload paths are resolved against the server root, and unsafe inputs are refused with
 * one of two user-facing messages. Upload and call-room addresses are trusted only on the app's
 * own HTTPS origin.
 */
package com.tellemex

import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.TrustedCallUrl
import com.tellemex.data.model.ProfileImageInput
import com.tellemex.ui.components.isTrustedUploadOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AddressRulesTest {
    /**
     * Returns the message of the IllegalArgumentException that networkAddress must throw. The test
     * fails if the call returns normally.
     */
    private fun refused(value: String) =
        assertThrows(IllegalArgumentException::class.java) { ProfileImageInput.networkAddress(value) }.message

    @Test
    fun `profile image input is trimmed and upload paths resolve against the server`() {
        // Blank input is not an error and comes back as an empty string.
        assertEquals("", ProfileImageInput.networkAddress("   "))
        assertEquals("https://img.example/a.jpg", ProfileImageInput.networkAddress(" https://img.example/a.jpg "))
        assertEquals(FishTokApiClient.ROOT_URL + "uploads/a.jpg", ProfileImageInput.networkAddress("uploads/a.jpg"))
        // A leading slash makes no difference: both forms end up as ROOT_URL followed by
        // uploads/a.jpg.
        assertEquals(FishTokApiClient.ROOT_URL + "uploads/a.jpg", ProfileImageInput.networkAddress("/uploads/a.jpg"))
    }

    @Test
    fun `upload paths cannot climb out and every address must pass the https check`() {
        assertEquals("Please choose the photo again.", refused("uploads/../secret.jpg"))
        // The percent-encoded form of .. is refused just like the literal one, with the same
        // message.
        assertEquals("Please choose the photo again.", refused("/uploads/%2e%2e/secret.jpg"))
        val invalid = "Choose a photo from your phone or enter a valid HTTPS image URL."
        // A plain http address gets the general message, not the one shown for a path that tries
        // to climb out.
        assertEquals(invalid, refused("http://img.example/a.jpg"))
        assertEquals(invalid, refused("uploads/a b.jpg"))
    }

    @Test
    fun `only the app's own https origin is trusted for uploads and call rooms`() {
        assertTrue(isTrustedUploadOrigin("https://fishtok.org/upload"))
        // Scheme and host match regardless of case, and spelling out the default HTTPS port still
        // counts as the same origin.
        assertTrue(isTrustedUploadOrigin("HTTPS://FishTok.org:443/upload"))
        // Refused in order: no address, plain http, a longer host that only starts with the app's
        // domain, a different port, user info before the host, and a space in the path.
        listOf(
            null,
            "http://fishtok.org/upload",
            "https://fishtok.org.evil.example/upload",
            "https://fishtok.org:8443/upload",
            "https://me@fishtok.org/upload",
            "https://fishtok.org/a b"
        ).forEach { assertFalse(it.toString(), isTrustedUploadOrigin(it)) }
        assertTrue(TrustedCallUrl.isTrusted("https://fishtok.org/call/room-1"))
        // A subdomain is not the app's origin, so a call room hosted there is not trusted.
        assertFalse(TrustedCallUrl.isTrusted("https://calls.fishtok.org/room-1"))
    }
}
