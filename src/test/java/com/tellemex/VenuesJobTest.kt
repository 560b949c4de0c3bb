/*
 * Drives the Discover venue screens: lake and market details, the UK map with its region and
 * species filters, the page's calls into the app, and tides. Robolectric's WebView runs no page,
 * so the test works around this in three ways. It finishes the page load itself, reads the last
 * script the app evaluated to see what the map was sent, and calls the JavaScript interface object
 * directly.
 */
package com.tellemex

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.tellemex.ui.screens.UKOpenMapViewBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class VenuesJobTest {
    private val environment = AppEnvironmentRule().also { StubHttp.seeded } // lakes load at start
    private val compose = mainActivityRule()

    @get:Rule
    val rules = appRules(environment, compose)

    /**
     * Depth-first search of the view tree for the first WebView, or null while none is attached.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    /**
     * Taps the first node with the given text, for names shown more than once; fails if none is
     * shown.
     */
    private fun open(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    @Test
    fun `venue radar with detail, UK map filters and its page bridge, tides`(): Unit = with(compose) {
        signUp("venues")
        tap("Discover")
        tap("Lakes & Markets")
        awaitText("Willow Pool Fishery")
        open("Willow Pool Fishery")
        onNodeWithText("Amenities: Parking, Toilets, Tackle shop").assertExists()
        assertEquals("Willow Pool Fishery", appViewModel.activeLakeDetail.value?.name)
        tap("Close")
        tap("Markets")
        open("Harbourside Fish Market")
        onNodeWithText("Opening hours: Mon-Sat 06:00-13:00").assertExists()
        tap("Close")

        tap("UK Map")
        waitUntil { activity.window.decorView.webView() != null }
        val web = activity.window.decorView.webView()!!
        // Calls the client's onPageFinished on the UI thread with the last loaded URL, which ends
        // the loading state awaited below.
        runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl) }
        awaitText("Loading map…", gone = true)
        chip("All UK", "Yorkshire")
        awaitText("1 lakes • 0 markets in Yorkshire")
        val js = shadowOf(web).lastEvaluatedJavascript
        // Only the last evaluated script is kept, so this checks what the Yorkshire filter sent:
        // its one lake and no other venue.
        assertTrue(js, "Low Moor Reservoir" in js && "Willow Pool Fishery" !in js && "Harbourside" !in js)
        chip("All UK", "All UK")
        chip("All species", "Pike")
        awaitText("1 lakes • 2 markets in All UK")
        assertFalse(shadowOf(web).lastEvaluatedJavascript.contains("Low Moor Reservoir"))

        // The page calls the bridge on its own thread when a venue is tapped.
        val bridge = shadowOf(web).getJavascriptInterface("UKOpenMapViewBridge") as UKOpenMapViewBridge
        val lake = appViewModel.lakes.value.first { it.name == "Low Moor Reservoir" }
        val market = appViewModel.markets.value.first { it.name == "Riverside Fish Hall" }
        // Both calls run on a separate thread, as the page would make them, and join waits for
        // them to finish. The screen then shows the chosen market with its species.
        thread { bridge.selectLake(lake.id); bridge.selectMarket(market.id) }.join()
        awaitText("Riverside Fish Hall")
        onNodeWithText("Rainbow Trout, Brown Trout").assertExists()
        open("Riverside Fish Hall")
        assertEquals(market, appViewModel.activeMarketDetail.value)
        tap("Close")

        tap("Tides")
        awaitText("Hastings Beach & Pier")
        onNodeWithText("Next: High Tide at 14:42 (6.8m)").assertExists()
        onNodeWithText("02:15").assertExists()
        onNodeWithText("Strategy: Bass & Whiting", substring = true).assertExists()
    }
}
