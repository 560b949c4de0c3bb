/*
 * Draws one species filter chip in a lazy row: the string at the index is shown as text, and
 * clicking the chip writes that string into the shared speciesFilter state. A chip counts as
 * selected when the state equals its string, which switches its background, border, text color and
 * font weight. Every chip reads the same state, so on recomposition a click highlights the new
 * chip and un-highlights the previous one.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokPrimary
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextSecondary

internal class SpeciesItemContent(
    private val items: List<String>,
    private val speciesFilter: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val s = items[index]
        // Selection is an exact, case-sensitive string comparison.
        val selected = speciesFilter.value == s
        val chipShape = RoundedCornerShape(12.dp)
        val chipBg = if (selected) FishTokPrimary else FishTokCardBg
        val chipBorder = if (selected) {
            BorderStroke(1.dp, FishTokSecondary)
        } else {
            BorderStroke(1.dp, FishTokBorder)
        }
        // Keyed only on the species string, so the same click lambda is reused across
        // recompositions while the chip's string stays the same.
        val onChipClick = remember(s) { { speciesFilter.value = s } }
        Surface(
            modifier = Modifier.clickable(onClick = onChipClick),
            shape = chipShape,
            color = chipBg,
            border = chipBorder,
        ) {
            Text(
                text = s,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (selected) FishTokSecondary else FishTokTextSecondary,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
        }
    }
}
