/*
 * Acts as the composable item lambda of a lazy list: given the item scope and a row index, it
 * fetches that market from the held list and draws it as a clickable rounded card. Selection is
 * judged by id against the optional selected market, which decides the fill and border colors. A
 * click hands the row's market back through the stored callback. The scope argument is not used.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tellemex.data.model.FishMarket
import com.tellemex.ui.theme.fishTokBorder
import com.tellemex.ui.theme.fishTokDarkBg
import com.tellemex.ui.theme.fishTokPrimaryContainer
import com.tellemex.ui.theme.fishTokSecondary

internal class VenueRadarItemContent(
    private val items: List<FishMarket>,
    private val selectedMarket: FishMarket?,
    private val onSelectMarket: (FishMarket) -> Unit,
) : @Composable (
    LazyItemScope,
    Int
) -> Unit {
    /**
     * Clickable card for one market; highlighted when it is the selected market.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val item = items[index]
        // Markets are matched by id, not by equality, and a null selection highlights no row.
        val isSelected = selectedMarket?.id == item.id
        val shape = RoundedCornerShape(12.dp)
        val containerColor = if (isSelected) fishTokPrimaryContainer else fishTokDarkBg
        val buttonBorder = BorderStroke(
            width = 1.dp,
            color = if (isSelected) fishTokSecondary else fishTokBorder,
        )
        // The click lambda is remembered per callback and item pair, so recomposing the same row
        // reuses it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelectMarket, item) {
                    { onSelectMarket(item) }
                }),
            shape = shape,
            color = containerColor,
            border = buttonBorder,
        ) {
            MarketCardContent(
                isSelected = isSelected,
                item = item,
            )
        }
    }
}
