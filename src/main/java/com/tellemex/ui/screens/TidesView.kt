package com.tellemex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.data.model.TideStation
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokGold
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextMuted
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary

// Tide stations, each with its next event, the day's table and a fishing strategy.
@Composable
fun TidesView(stations: List<TideStation>) {
    val content = remember(stations) { TidesViewItemContent(stations) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(
            stations.size,
            key = TidesViewKeyLambda({ (it as TideStation).stationId }, stations),
            contentType = TidesViewContentTypeLambda(TidesViewDefaultKey, stations)
        ) { content(this, it) }
    }
}

@Composable
internal fun TidesViewStationCard(station: TideStation) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(station.stationName, color = FishTokTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(station.county, color = FishTokTextSecondary, fontSize = 11.sp)
        Text("Next: ${station.nextEventType} at ${station.nextEventTime} (${station.nextEventHeight})", color = FishTokGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        HorizontalDivider(color = FishTokBorder)
        station.tablePoints.forEach { p ->
            val color = if (p.isPast) FishTokTextMuted else FishTokTextPrimary
            Row(Modifier.fillMaxWidth()) {
                Text(p.type, color = color, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text(p.time, color = color, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text(p.height, color = color, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text(if (p.isPast) "Passed" else "Upcoming", color = color, fontSize = 11.sp, modifier = Modifier.weight(1f))
            }
        }
        HorizontalDivider(color = FishTokBorder)
        Text("Strategy: ${station.fishingStrategy}", color = FishTokSecondary, fontSize = 12.sp)
    }
}
