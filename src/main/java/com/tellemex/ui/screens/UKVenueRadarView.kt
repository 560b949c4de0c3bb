package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokGold
import com.tellemex.ui.theme.FishTokPrimary
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel

// Lakes or markets: a radar of their positions over the UK and the list; a tap selects and opens the detail.
@Composable
fun UKVenueRadarView(viewModel: FishTokViewModel, showMarkets: Boolean) {
    val lakes by viewModel.lakes.collectAsState()
    val markets by viewModel.markets.collectAsState()
    var selectedMarket by remember { mutableStateOf<FishMarket?>(null) }
    val onSelectLake = remember(viewModel) { { lake: LakeSpot -> viewModel.activeLakeDetail.value = lake } }
    val onSelectMarket = remember(viewModel) { { m: FishMarket -> selectedMarket = m; viewModel.activeMarketDetail.value = m } }

    Column {
        BoxWithConstraints(
            Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(16.dp)).background(FishTokCardBg)
                .border(1.dp, FishTokBorder, RoundedCornerShape(16.dp))
        ) {
            // Plain latitude / longitude over the UK's bounds.
            fun dot(lat: Double, lon: Double, color: Color, onClick: () -> Unit) = Modifier
                .offset(maxWidth * ((lon + 8.7) / 10.6).toFloat() - 5.dp, maxHeight * ((60.9 - lat) / 11.1).toFloat() - 5.dp)
                .size(10.dp).clip(CircleShape).background(color).clickable(onClick = onClick)
            lakes.forEach { Spacer(dot(it.latitude, it.longitude, FishTokPrimary, UKVenueRadarViewLakeClick(onSelectLake, it))) }
            markets.forEach { Spacer(dot(it.latitude, it.longitude, FishTokGold, MarketClick(onSelectMarket, it))) }
            Text("${lakes.size} lakes • ${markets.size} markets", color = FishTokTextSecondary, fontSize = 10.sp, modifier = Modifier.align(Alignment.BottomStart).padding(8.dp))
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (showMarkets) {
                val content = VenueRadarItemContent(markets, selectedMarket, onSelectMarket)
                items(markets.size, contentType = VenueRadarItemContentType({ null }, markets)) { content(this, it) }
            } else {
                val content = LakeItemContent(lakes, onSelectLake)
                items(lakes.size, contentType = LakeItemContentType(LakeNullKey, lakes)) { content(this, it) }
            }
            if ((if (showMarkets) markets else lakes).isEmpty()) item { Text("Nothing found yet", color = FishTokTextSecondary, fontSize = 12.sp) }
        }
    }
}

@Composable
internal fun LakeCard(lake: LakeSpot, onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = FishTokCardBg,
        border = BorderStroke(1.dp, FishTokBorder)
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (lake.imageUrl.isNotEmpty()) {
                AsyncImage(model = lake.imageUrl, contentDescription = lake.name, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(lake.name, color = FishTokTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("${lake.region} • Day ticket ${lake.dayTicketPrice} • ★ ${lake.rating}", color = FishTokTextSecondary, fontSize = 11.sp)
                Text(lake.fishSpecies.joinToString(", "), color = FishTokSecondary, fontSize = 11.sp)
            }
        }
    }
}

@Composable
internal fun MarketCardContent(isSelected: Boolean, item: FishMarket) {
    Column(Modifier.padding(10.dp)) {
        Text(item.name, color = if (isSelected) FishTokSecondary else FishTokTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("${item.region} • ${item.openingHours} • ★ ${item.rating}", color = FishTokTextSecondary, fontSize = 11.sp)
        Text(item.specialty, color = FishTokSecondary, fontSize = 11.sp)
    }
}

@Composable
internal fun LakeDetailDialog(lake: LakeSpot, onDismiss: () -> Unit) {
    VenueDetailDialog(lake.name, onDismiss, lake.region, lake.address, lake.description,
        "Species: ${lake.fishSpecies.joinToString(", ")}", "Day ticket: ${lake.dayTicketPrice}",
        "Rating: ★ ${lake.rating}", "Amenities: ${lake.amenities.joinToString(", ")}")
}

@Composable
internal fun MarketDetailDialog(market: FishMarket, onDismiss: () -> Unit) {
    VenueDetailDialog(market.name, onDismiss, market.region, market.address, market.description,
        "Specialty: ${market.specialty}", "Opening hours: ${market.openingHours}", "Rating: ★ ${market.rating}")
}

@Composable
private fun VenueDetailDialog(title: String, onDismiss: () -> Unit, vararg lines: String) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close", color = FishTokSecondary) } },
        title = { Text(title, color = FishTokTextPrimary, fontWeight = FontWeight.Bold) },
        text = { Column { lines.filter { it.isNotBlank() }.forEach { Text(it, color = FishTokTextSecondary, fontSize = 13.sp) } } },
        containerColor = FishTokCardBg
    )
}
