/*
 * Draws a region name as small padded text, bold and in the secondary colour when selected,
 * otherwise normal weight in the secondary text colour.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextSecondary

@Composable
internal fun UKOpenMapViewRegionLabel(
    region: String,
    isSelected: Boolean,
) {
    // The caller decides isSelected; this label only mirrors it and holds no state of its own.
    Text(
        text = region,
        fontSize = 10.5f.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        color = if (isSelected) FishTokSecondary else FishTokTextSecondary,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    )
}
