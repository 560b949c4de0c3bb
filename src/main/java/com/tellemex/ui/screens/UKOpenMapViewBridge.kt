package com.tellemex.ui.screens

import android.webkit.JavascriptInterface
import androidx.compose.runtime.MutableState
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot

// Exposed to the map page's JavaScript; selects the lake or market with the given id, if any.
class UKOpenMapViewBridge(
    private val lakes: List<LakeSpot>,
    private val selectedLake: MutableState<LakeSpot>,
    private val markets: List<FishMarket>,
    private val selectedMarket: MutableState<FishMarket?>,
) {
    /**
     * WebView calls these methods on its own background thread. An unknown id is ignored and the
     * current selection stays.
     */
    @JavascriptInterface
    fun selectLake(id: Int) {
        val lake = lakes.find { it.id == id } ?: return
        selectedLake.value = lake
    }

    @JavascriptInterface
    fun selectMarket(id: Int) {
        val market = markets.find { it.id == id } ?: return
        selectedMarket.value = market
    }
}
