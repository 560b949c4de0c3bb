package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tellemex.ui.theme.fishTokBorder
import com.tellemex.ui.theme.fishTokCardBg
import com.tellemex.ui.theme.fishTokPrimaryContainer
import com.tellemex.ui.theme.fishTokSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel

// Item content for the fish filter chips; the selected chip is highlighted.
internal fun DiscoverFilterItem(
    items: List<String>,
    viewModel: FishTokViewModel,
    selectedFishFilter: State<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val selected = selectedFishFilter.value == item
    val onClick = remember(viewModel, item) { SelectFilterAction(viewModel, item) }
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = if (selected) fishTokPrimaryContainer else fishTokCardBg,
        border = BorderStroke(1.dp, if (selected) fishTokSecondary else fishTokBorder),
        modifier = Modifier.clickable(onClick = onClick),
    ) { FilterChipLabel(item, selected) }
}
