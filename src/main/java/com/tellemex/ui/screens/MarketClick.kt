/*
 * A no-argument click handler that passes its fixed market to the given callback.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.FishMarket

internal class MarketClick(
    private val onMarketClick: (FishMarket) -> Unit,
    private val market: FishMarket,
) : () -> Unit {
    override fun invoke() {
        onMarketClick(market)
    }
}
