/*
 * Renders one region name as a clickable chip whose colours and label style depend on whether it
 * matches the shared selected region. Clicking writes the region into that state, which recomposes
 * every chip reading it, so only matching chips show as selected.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokPrimary
import com.tellemex.ui.theme.FishTokSecondary

internal class UKOpenMapViewItemContent(
    private val items: List<String>,
    private val selectedRegion: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val region = items[index]
        // Plain string equality, so duplicate region names in the list would all show as selected
        // together.
        val isSelected = selectedRegion.value == region
        Surface(
            modifier =
                Modifier
                    .clickable(
                        onClick =
                            remember(region) {
                                // Remembered per region so the click handler object is reused
                                // across recompositions instead of rebuilt each time.
                                UKOpenMapViewRegionClick(region = region, selectedRegion = selectedRegion)
                            },
                    ),
            shape = RoundedCornerShape(10.dp),
            color = if (isSelected) FishTokPrimary else FishTokCardBg,
            border = BorderStroke(1.dp, if (isSelected) FishTokSecondary else FishTokBorder),
        ) {
            UKOpenMapViewRegionLabel(
                region = region,
                isSelected = isSelected,
            )
        }
    }
}
