/*
 * Renders the string at a lazy-list index as a rounded, bordered card of small white text. The
 * class holds the list, and the list calls it once per index.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.fishTokBorder
import com.tellemex.ui.theme.fishTokCardBg

internal class LiveBroadcastingStudioItemContent(
    private val items: List<String>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
            // Any index outside 0 until items.size throws IndexOutOfBoundsException, so callers
            // must stay within the list.
            val comment = items[index]
            // The fill is the theme card background at 85% opacity, outlined by a 1dp theme
            // border.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = fishTokCardBg.copy(alpha = 0.85f),
                border = BorderStroke(1.dp, fishTokBorder)
            ) {
                Text(
                    comment,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
        }
}
