/*
 * Drives the in-app browser dialog through the activity's Compose UI and checks both the screen
 * and the view model's activeInAppBrowser state. Each test registers a fresh account through the
 * UI, opens a tab and presses a button that opens the dialog. webView() finds the WebView in the
 * latest dialog so that its Robolectric shadow can feed page events (progress, title, history,
 * finished loads, file chooser) and report what was loaded or evaluated. The first test walks
 * three licence buttons and closes the dialog between them. The second covers navigation, session
 * injection and file picking on the upload studio.
 */
package com.tellemex

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.tellemex.SignInSteps.registerThroughUi
import com.tellemex.SignInSteps.tab
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.ui.viewmodel.FishTokViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowserJobsTest {
    /**
     * Neither field is a rule by itself; both are passed to appRules, and its result is the only
     * field JUnit applies as a rule.
     */
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(environment, compose)

    /**
     * Being a getter, this asks the provider on every use; for the same activity,
     * ViewModelProvider returns the same instance the UI is bound to.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[FishTokViewModel::class.java]

    /** The WebView inside the browser dialog now on screen. */
    private fun webView(): WebView {
        // Lets the click's recomposition put the dialog on screen before it is searched, so
        // getLatestDialog sees the new dialog.
        compose.waitForIdle()
        // Depth-first search: a WebView is returned as it is, a ViewGroup gives the first WebView
        // found among its children (recursively), and any other view gives null.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // The !! fails the test right here when no dialog is showing or its window holds no
        // WebView.
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    @Test
    fun `rod licence buttons open the licence pages in the in-app browser without the session`() {
        // The nanoTime suffix makes the username different on every run.
        compose.registerThroughUi("lic" + System.nanoTime())
        compose.tab("Licence")
        mapOf(
            "Buy a Rod Licence" to "https://www.gov.uk/fishing-licences/buy-a-fishing-licence",
            "Rod Licence Guide" to "https://www.gov.uk/fishing-licences",
            "Freshwater Fishing Rules" to "https://www.gov.uk/freshwater-rod-fishing-rules"
        ).forEach { (button, url) ->
            compose.onNodeWithText(button).performScrollTo().performClick()
            // The dialog shows the address it opened as text, so finding it proves the dialog is
            // up.
            compose.onNodeWithText(url).assertExists()
            // The label now appears twice: once on the button behind the dialog and once as the
            // browser's title.
            assertEquals(2, compose.onAllNodesWithText(button).fetchSemanticsNodes().size) // button + browser title
            assertEquals(url, shadowOf(webView()).lastLoadedUrl)
            // Licence pages open with no session token in the browser state, unlike the upload
            // studio in the next test.
            assertNull(viewModel.activeInAppBrowser.value!!.sessionToken)
            compose.onNodeWithText("Close").performClick()
            // Closing clears both the screen and the view-model state, so the next button starts
            // with no browser open.
            compose.onNodeWithText(url).assertDoesNotExist()
            assertNull(viewModel.activeInAppBrowser.value)
        }
    }

    @Test
    fun `in-app browser shows title and progress, goes back and forward, hands the session to the first-party site only and offers files only there`() {
        val name = "web" + System.nanoTime()
        compose.registerThroughUi(name)
        compose.tab("Create")
        compose.onNodeWithText("Open Web Upload Studio").performScrollTo().performClick()
        val web = webView()
        val page = shadowOf(web)
        // Whatever address the app loaded for the studio serves below as the first-party origin.
        val studio = page.lastLoadedUrl
        // Holding the chrome client lets the test call its callbacks directly, as the WebView
        // engine would.
        val chrome = page.webChromeClient
        compose.onNodeWithText("FishTok Video Editor").assertExists()

        // Title and progress; two pages of history make Back usable, then Forward.
        page.pushEntryToHistory(studio)
        // After both pushes the second entry is current, so Back has somewhere to go and Forward
        // does not yet.
        page.pushEntryToHistory("$studio?step=2")
        // Progress 40 out of 100 must show as a bar at 0.4 within 0..1, as asserted two lines
        // below.
        chrome.onProgressChanged(web, 40)
        chrome.onReceivedTitle(web, "Upload your catch")
        compose.onNodeWithText("Upload your catch").assertExists()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertExists()
        compose.onNodeWithText("Forward").assertIsNotEnabled()
        compose.onNodeWithText("Back").assertIsEnabled().performClick()
        // Back moves the WebView to the first history entry.
        assertEquals(studio, web.url)
        chrome.onProgressChanged(web, 100)
        // At 100 the bar is removed altogether, so no node carries progress range info.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertDoesNotExist()
        compose.onNodeWithText("Forward").assertIsEnabled().performClick()
        assertEquals("$studio?step=2", web.url)

        // The session goes into the page only once the first-party page itself has loaded.
        page.webViewClient.onPageFinished(web, "https://elsewhere.example/upload.html")
        assertNull(page.lastEvaluatedJavascript)
        page.webViewClient.onPageFinished(web, studio)
        val script = page.lastEvaluatedJavascript
        // The injected script must carry the API client's current token as a quoted JSON string,
        // plus the username; the script text doubles as the failure message.
        assertTrue(script, script.contains(JSONObject.quote(FishTokApiClient.authToken)) && script.contains(name))

        // The file chooser opens on the trusted origin and is refused elsewhere.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("video/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("video/*")
        }
        // Records every value the app hands back through the callback, including nulls.
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it }
        val activity = shadowOf(compose.activity)
        // Drains every activity started for result so far and returns their actions; the shadow
        // returns null when none remain, which ends the sequence.
        fun started() = generateSequence { activity.nextStartedActivityForResult }.map { it.intent.action }.toList()
        // Empties the queue so that the next check sees only the picker.
        started() // what the start asked for (the notification permission)
        // The request is accepted (true) in both cases; what differs is whether a picker activity
        // is started.
        assertTrue(chrome.onShowFileChooser(web, callback, params))
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // Pushing a foreign address makes it the current page, so the next chooser request comes
        // from another origin.
        page.pushEntryToHistory("https://elsewhere.example/upload.html")
        assertTrue(chrome.onShowFileChooser(web, callback, params))
        // No activity at all was started for the second request.
        assertEquals(emptyList<String>(), started())
        // The trusted chooser still pending is answered first, then the refused one (Robolectric's
        // WebView cannot parse a picker result).
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
        // The browser stays open through the whole chooser exchange.
        assertNotNull(viewModel.activeInAppBrowser.value)
    }
}
