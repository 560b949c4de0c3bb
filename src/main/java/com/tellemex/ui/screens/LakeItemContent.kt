/*
 * Renders the lake at a lazy-list index as a LakeCard whose click reports that lake.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tellemex.data.model.LakeSpot

internal class LakeItemContent(
    private val items: List<LakeSpot>,
    private val onLakeClick: (LakeSpot) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val lake = items[index]
        // Keyed on both the callback and the lake, so the bound lambda is rebuilt only when either
        // of them changes.
        val onClick = remember(onLakeClick, lake) { { onLakeClick(lake) } }
        LakeCard(lake, onClick)
    }
}
