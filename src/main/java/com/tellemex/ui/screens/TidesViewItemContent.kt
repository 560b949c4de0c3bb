/*
 * Renders one tide station from the list as a full-width rounded card that wraps
 * TidesViewStationCard, picked by the index the lazy list passes in.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellemex.data.model.TideStation
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg

internal class TidesViewItemContent(
    private val items: List<TideStation>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexes straight into the list, so an index outside 0 until items.size throws.
        val station = items[index]
        // Card fill and its 1dp border colour come from the shared theme values.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = FishTokCardBg,
            border = BorderStroke(1.dp, FishTokBorder),
        ) {
            TidesViewStationCard(station = station)
        }
    }
}
