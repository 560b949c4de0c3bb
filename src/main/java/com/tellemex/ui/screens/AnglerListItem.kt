package com.tellemex.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.tellemex.data.model.UserProfile
import com.tellemex.ui.viewmodel.FishTokViewModel

// Item content for the list of discovered anglers.
internal fun AnglerListItem(
    items: List<UserProfile>,
    viewModel: FishTokViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val action = remember(viewModel, item) { ViewAnglerAction(viewModel, item) }
    AnglerDiscoverCard(item, action)
}
