package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tellemex.ui.theme.fishTokPrimary
import com.tellemex.ui.theme.fishTokPrimaryContainer
import com.tellemex.ui.viewmodel.FishTokViewModel

// Item content for the clickable tag chips.
internal fun TagListItem(
    items: List<String>,
    viewModel: FishTokViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val onClick = remember(viewModel, item) { SelectTagAction(viewModel, item) }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = fishTokPrimary.copy(alpha = 0.5f),
        border = BorderStroke(1.dp, fishTokPrimaryContainer),
        modifier = Modifier.clickable(onClick = onClick),
    ) { TagChipLabel(item) }
}
