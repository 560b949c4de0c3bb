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
    val rules = anglerRules(environment, compose)

    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    private fun open(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    @Test
    fun `venue radar lists lakes and markets with detail, the UK map filters and takes the page's selection, tides show tables`() {
        compose.signUp("venues")
        compose.onNodeWithText("Discover").performClick()
        compose.onNodeWithText("Lakes & Markets").performClick()
        compose.waitForText("Willow Pool Fishery")
        open("Willow Pool Fishery")
        compose.onNodeWithText("Amenities: Parking, Toilets, Tackle shop").assertExists()
        assertEquals("Willow Pool Fishery", compose.viewModel.activeLakeDetail.value?.name)
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Markets").performClick()
        open("Harbourside Fish Market")
        compose.onNodeWithText("Opening hours: Mon-Sat 06:00-13:00").assertExists()
        compose.onNodeWithText("Close").performClick()

        compose.onNodeWithText("UK Map").performClick()
        compose.waitUntil { compose.activity.window.decorView.webView() != null }
        val web = compose.activity.window.decorView.webView()!!
        assertEquals("file:///android_asset/uk_map.html", shadowOf(web).lastLoadedUrl)
        compose.runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl) }
        compose.waitForText("Loading map…", gone = true)
        compose.chip("All UK", "Yorkshire")
        compose.waitForText("1 lakes • 0 markets in Yorkshire")
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, "Low Moor Reservoir" in js && "Willow Pool Fishery" !in js && "Harbourside" !in js)
        compose.chip("All UK", "All UK")
        compose.chip("All species", "Pike")
        compose.waitForText("1 lakes • 2 markets in All UK")
        assertFalse(shadowOf(web).lastEvaluatedJavascript.contains("Low Moor Reservoir"))

        // The page calls the bridge on its own thread when a venue is tapped.
        val bridge = shadowOf(web).getJavascriptInterface("UKOpenMapViewBridge") as UKOpenMapViewBridge
        val lake = compose.viewModel.lakes.value.first { it.name == "Low Moor Reservoir" }
        val market = compose.viewModel.markets.value.first { it.name == "Riverside Fish Hall" }
        thread { bridge.selectLake(lake.id); bridge.selectMarket(market.id) }.join()
        compose.waitForText("Riverside Fish Hall")
        compose.onNodeWithText("Rainbow Trout, Brown Trout").assertExists()
        open("Riverside Fish Hall")
        assertEquals(market, compose.viewModel.activeMarketDetail.value)
        compose.onNodeWithText("Close").performClick()

        compose.onNodeWithText("Tides").performClick()
        compose.waitForText("Hastings Beach & Pier")
        compose.onNodeWithText("Next: High Tide at 14:42 (6.8m)").assertExists()
        compose.onNodeWithText("02:15").assertExists()
        compose.onNodeWithText("Strategy: Bass & Whiting", substring = true).assertExists()
    }
}
