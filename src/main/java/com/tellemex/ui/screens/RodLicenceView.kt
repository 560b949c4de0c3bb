/*
 * Explains who needs a rod fishing licence in England and Wales and what it does not cover. Three
 * buttons pass a page address and a title to onOpenBrowser, which the caller uses to open the
 * in-app browser. The screen holds no state of its own.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary

// What a rod licence is for, with the official licence pages opened in the in-app browser.
@Composable
fun RodLicenceView(onOpenBrowser: (String, String) -> Unit) {
    // The column scrolls, so the longer paragraphs and all three buttons stay reachable on short
    // screens.
    Column(
        Modifier
            .fillMaxSize()
            .background(FishTokDarkBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Rod Fishing Licence", color = FishTokSecondary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "In England and Wales you need a rod fishing licence to fish for salmon, trout, freshwater fish, " +
                "smelt or eel with a rod and line. Anyone aged 13 or over needs one (free for 13 to 16 year olds), " +
                "and fishing without one can mean a fine of up to £2,500.",
            color = FishTokTextPrimary
        )
        Text(
            "The licence lets you use a rod; you still need the permission of whoever owns the fishing rights, " +
                "and you must follow the local close seasons and catch rules.",
            color = FishTokTextSecondary,
            fontSize = 13.sp
        )
        // Each button passes the page address first and then a title that matches its own label,
        // for the browser to show.
        Button(
            onClick = { onOpenBrowser("https://www.gov.uk/fishing-licences/buy-a-fishing-licence", "Buy a Rod Licence") },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Buy a Rod Licence") }
        // The guide and rules pages use outlined buttons, which keeps buying as the main action.
        OutlinedButton(
            onClick = { onOpenBrowser("https://www.gov.uk/fishing-licences", "Rod Licence Guide") },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Rod Licence Guide") }
        OutlinedButton(
            onClick = { onOpenBrowser("https://www.gov.uk/freshwater-rod-fishing-rules", "Freshwater Fishing Rules") },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Freshwater Fishing Rules") }
    }
}
