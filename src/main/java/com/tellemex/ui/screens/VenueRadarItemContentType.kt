/*
 * Gives a lazy list the content type of each row by applying the supplied function to the market
 * at that index.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.FishMarket

internal class VenueRadarItemContentType(
    private val contentType: (FishMarket) -> Any?,
    private val items: List<FishMarket>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
