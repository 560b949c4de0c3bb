/*
 * Tests signing up, in and out through the sign-in screen, and checks that a saved session brings
 * a new activity straight to the signed-in app. Each step is checked where the session lives: the
 * static FishTokApiClient.authToken, the token encrypted by SecureSession, and the flags in
 * fishtok_auth_prefs. SignInSteps holds the Compose test-rule extensions used here. Each test
 * registers a new angler whose name the nano clock makes unique.
 */
package com.tellemex

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.repository.SecureSession
import com.tellemex.SignInSteps.authPrefs
import com.tellemex.SignInSteps.context
import com.tellemex.SignInSteps.registerThroughUi
import com.tellemex.SignInSteps.signedIn
import com.tellemex.SignInSteps.tab
import com.tellemex.SignInSteps.waitForText
import com.tellemex.ui.viewmodel.FishTokViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in steps shared by this helper's UI tests. */
internal object SignInSteps {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val authPrefs get() = context.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)

    /**
     * Waits up to 10 s for a node whose text equals the given text; waitUntil throws on timeout.
     */
    fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
        waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Signed in when the bottom bar (its "Licence" tab) is on screen. */
    fun AndroidComposeTestRule<*, *>.signedIn() = onAllNodesWithText("Licence").fetchSemanticsNodes().isNotEmpty()

    /**
     * The clickable filter leaves out any non-clickable node with the same text, such as a
     * heading. Without it, onNode would fail on two matches.
     */
    fun AndroidComposeTestRule<*, *>.tab(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

    /** Creates an account through the sign-in screen and waits for the signed-in app. */
    fun AndroidComposeTestRule<*, *>.registerThroughUi(name: String, email: String = "$name@anglers.example", password: String = "Tight-lines-1") {
        onNodeWithText("New angler? Create an account").performClick()
        onNodeWithText("Username").performTextReplacement(name)
        onNodeWithText("E-mail").performTextReplacement(email)
        onNodeWithText("Password").performTextReplacement(password)
        onNodeWithText("Create Account").performClick()
        // Returns only once the bottom bar shows, so callers can read the token and preferences
        // right away.
        waitUntil(10_000) { signedIn() }
    }
}

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(environment, compose)

    /**
     * Does not wait; each caller waits for either the error text or the signed-in bar.
     */
    private fun signIn(identifier: String, password: String) {
        compose.onNodeWithText("Username or e-mail").performTextReplacement(identifier)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNodeWithText("Sign In").performClick()
    }

    private fun signOut() {
        compose.tab("Profile")
        compose.onNodeWithText("Log Out").performScrollTo().performClick()
        compose.waitForText("Sign in to your angler account")
        // The default is true, so a missing flag fails this check as well as a true one.
        assertFalse(authPrefs.getBoolean("is_logged_in", true))
        assertNull(SecureSession(context).read())
        assertNull(FishTokApiClient.authToken)
    }

    @Test
    fun `start opens on sign-in and the saved session is restored on the next start`() {
        compose.onNodeWithText("Sign in to your angler account").assertExists()
        assertFalse(compose.signedIn())
        val name = "ann" + System.nanoTime()
        compose.registerThroughUi(name)
        val token = FishTokApiClient.authToken!!
        // The token is kept only encrypted: SecureSession reads it back, no preference holds it in plain.
        assertEquals(token, SecureSession(context).read())
        // Every value in the three preference files is turned to text and searched, so the token
        // must not appear even inside a longer value.
        listOf("fishtok_auth_prefs", "fishtok_secure_session", "fishtok_settings").forEach { file ->
            assertFalse(file, context.getSharedPreferences(file, Context.MODE_PRIVATE).all.values.any { "$it".contains(token) })
        }

        compose.activityRule.scenario.close()
        // Clearing the static token forces the new activity to restore it from storage. Otherwise
        // the check below would pass on the stale value.
        FishTokApiClient.authToken = null
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.signedIn() }
            compose.onNodeWithText("Sign in to your angler account").assertDoesNotExist()
            assertEquals(token, FishTokApiClient.authToken)
            scenario.onActivity {
                // The activity's FishTokViewModel must hold the restored user, not only the token.
                assertEquals(name, ViewModelProvider(it)[FishTokViewModel::class.java].currentUser.value?.username)
            }
        }
    }

    @Test
    fun `register, sign in by username and by e-mail, a wrong password shows an error, sign out`() {
        val name = "bob" + System.nanoTime()
        val email = "$name@anglers.example"
        compose.registerThroughUi(name, email, "Tight-lines-1")
        assertEquals(name, authPrefs.getString("username", null))
        signOut()

        signIn(name, "wrong-password")
        compose.waitForText("Invalid credentials")
        assertFalse(compose.signedIn())
        // Here the default is false, so a missing flag also passes.
        assertFalse(authPrefs.getBoolean("is_logged_in", false))

        signIn(name, "Tight-lines-1")
        compose.waitUntil(10_000) { compose.signedIn() }
        assertEquals(FishTokApiClient.authToken, SecureSession(context).read())
        signOut()

        signIn(email, "Tight-lines-1")
        compose.waitUntil(10_000) { compose.signedIn() }
        // The stored username is the registered name, not the e-mail that was typed.
        assertEquals(name, authPrefs.getString("username", null))
        assertEquals(FishTokApiClient.authToken, SecureSession(context).read())
    }
}
