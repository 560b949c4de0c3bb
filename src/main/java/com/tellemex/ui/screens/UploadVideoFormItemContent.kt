/*
 * Draws one selectable chip per list string and writes the tapped string into caller-owned mutable
 * state. Each chip compares its string with that state, so changing fishType recomposes the chips
 * and moves the highlight. At most one chip shows as selected unless items contains equal strings.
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
import com.tellemex.ui.theme.fishTokBorder
import com.tellemex.ui.theme.fishTokCardBg
import com.tellemex.ui.theme.fishTokPrimaryContainer
import com.tellemex.ui.theme.fishTokSecondary
import com.tellemex.ui.theme.fishTokTextSecondary

/**
 * Every index shares this one fishType, so a tap on any chip replaces the selection for all of
 * them.
 */
internal class UploadVideoFormItemContent(
    private val items: List<String>,
    private val fishType: MutableState<String>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
                val type = items[index]
                // The comparison is exact string equality, so a difference in case or whitespace
                // leaves a chip unselected.
                val isSelected = fishType.value == type
                val shape = RoundedCornerShape(16.dp)
                // A selected chip gets the primary container fill, a secondary-colour border and
                // bold text. The others use the card background, the plain border and secondary
                // text colour.
                Surface(
                    modifier = Modifier.clickable(onClick = remember(type) { { fishType.value = type } }),
                    shape = shape,
                    color = if (isSelected) fishTokPrimaryContainer else fishTokCardBg,
                    border = BorderStroke(1.dp, if (isSelected) fishTokSecondary else fishTokBorder)
                ) {
                    Text(
                        type,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (isSelected) fishTokSecondary else fishTokTextSecondary,
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
}
