/*
 * Tests how FishTokRepository and SecureSession keep a session, and how
 * FishTokViewModel.openBrowser treats addresses, without starting the activity. A session is
 * checked in four places together: the is_logged_in and auth_token entries in the
 * fishtok_auth_prefs preferences, the token SecureSession reads back, the repository's currentUser
 * and FishTokApiClient.authToken. Building a new FishTokRepository on the same context is how each
 * test checks what is restored at start. Before each test, FishTokApiClient.useSettings is applied
 * with the test context.
 */
package com.tellemex

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserProfile
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.data.repository.SecureSession
import com.tellemex.ui.components.InAppBrowserRequest
import com.tellemex.ui.viewmodel.FishTokViewModel
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionAndBrowserRulesTest {
    @get:Rule val environment = AppEnvironmentRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val authPrefs = context.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)

    @Before
    fun pointAtServer() = FishTokApiClient.useSettings(context)

    @Test
    fun `a session needs a non-blank token - a blank server token is refused even if the user has one, a missing one falls back to the user's`() {
        val repository = FishTokRepository(context)
        val user = UserProfile(id = 42, username = "rules" + System.nanoTime(), authToken = "user-token")
        // An empty server token is refused even though the user carries its own token.
        assertThrows(IllegalStateException::class.java) { repository.persistUserSession(user, "") }
        // A blank user token with no server token is refused as well.
        assertThrows(IllegalStateException::class.java) { repository.persistUserSession(user.copy(authToken = " "), null) }
        // The refused calls wrote nothing: no logged-in flag, no encrypted token and no current
        // user.
        assertFalse(authPrefs.getBoolean("is_logged_in", false))
        assertNull(SecureSession(context).read())
        assertNull(repository.currentUser.value)

        // With a null server token, the user's own token is stored.
        repository.persistUserSession(user, null)
        assertEquals("user-token", SecureSession(context).read())
        // A server token wins over the user's and is copied into the user, the encrypted store and
        // the API client.
        repository.persistUserSession(user, "server-token")
        assertEquals("server-token", repository.currentUser.value?.authToken)
        assertEquals("server-token", SecureSession(context).read())
        assertEquals("server-token", FishTokApiClient.authToken)
    }

    @Test
    fun `a signed-in session drops any plain token and a new repository restores it from the encrypted one`() {
        // A plain token seeded before registration must be gone once the session is saved.
        authPrefs.edit().putString("auth_token", "old-plain-token").commit()
        val name = "keep" + System.nanoTime()
        // register calls the test server; getOrThrow fails the test on an error result.
        val user = runBlocking { FishTokRepository(context).register(name, "$name@anglers.example", "Tight-lines-1") }.getOrThrow()
        assertFalse(authPrefs.contains("auth_token"))

        // Clearing the client token lets the check below prove that a new repository sets it
        // again.
        FishTokApiClient.authToken = null
        // A second repository rebuilds currentUser from what the first one stored.
        val restored = FishTokRepository(context).currentUser.value
        assertEquals(listOf(user.id, name, user.authToken), listOf(restored?.id, restored?.username, restored?.authToken))
        assertEquals(user.authToken, FishTokApiClient.authToken)
    }

    @Test
    fun `no session is restored when the encrypted token can no longer be read`() {
        FishTokRepository(context).persistUserSession(UserProfile(id = 9, username = "lost"), "lost-token")
        authPrefs.edit().putString("auth_token", "lost-token").commit()
        // Deleting the fishtok_session_key entry from the Android Keystore leaves the stored token
        // unreadable.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("fishtok_session_key")

        // The new repository restores no user, clears the client token and drops both the flag and
        // the plain token.
        assertNull(FishTokRepository(context).currentUser.value)
        assertNull(FishTokApiClient.authToken)
        // The default of true means only a stored false passes.
        assertFalse(authPrefs.getBoolean("is_logged_in", true))
        assertFalse(authPrefs.contains("auth_token"))
    }

    @Test
    fun `openBrowser trims, opens scheme-less addresses over https, ignores blank ones and never hands over the session`() {
        val viewModel = FishTokViewModel(context)
        FishTokApiClient.authToken = "secret-token"
        viewModel.openBrowser("  www.gov.uk/fishing-licences ", "  Guide  ")
        val guide = InAppBrowserRequest("https://www.gov.uk/fishing-licences", "Guide")
        assertEquals(guide, viewModel.activeInAppBrowser.value)
        // A blank address changes nothing, so the earlier request stays active.
        viewModel.openBrowser("   ", "Nothing")
        assertEquals(guide, viewModel.activeInAppBrowser.value)
        // An explicit http scheme is kept as given, and the result equals a one-argument
        // InAppBrowserRequest.
        viewModel.openBrowser("http://www.gov.uk/fishing-licences")
        assertEquals(InAppBrowserRequest("http://www.gov.uk/fishing-licences"), viewModel.activeInAppBrowser.value)
        viewModel.openBrowser("https://fishtok.org/upload.html")
        assertEquals(InAppBrowserRequest("https://fishtok.org/upload.html"), viewModel.activeInAppBrowser.value)
    }
}
