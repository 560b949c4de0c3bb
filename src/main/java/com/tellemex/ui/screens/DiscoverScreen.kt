/*
 * Builds the Discover tab, where a row of chips switches between a search view over the loaded
 * videos and users and a venue section with its own chips for lakes, markets, a map and tides. All
 * selection state lives in the view model's flows. Chips write to those flows directly or through
 * its select methods, and the screen recomposes from the collected values. The search view filters
 * the collected videos and users again on each recomposition, by the trimmed query and the chosen
 * fish type. The action classes near the end each wrap one view model call as a () -> Unit. Lake
 * and market detail dialogs are drawn on top whenever their flows hold a value, and they close by
 * setting that flow back to null.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tellemex.ui.components.FishTokChip
import com.tellemex.ui.components.fishTokFieldColors
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.theme.FishTokAccent
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.DiscoverSubTab
import com.tellemex.ui.viewmodel.FishTokViewModel
import com.tellemex.ui.viewmodel.LakesMarketsSubTab

@Composable
fun DiscoverScreen(viewModel: FishTokViewModel) {
    // Each flow is collected as Compose state, so a change to any one recomposes the screen.
    // Together these four values drive the tab chips, the venue view and the two dialogs.
    val subTab by viewModel.discoverSubTab.collectAsState()
    val venueTab by viewModel.lakesMarketsSubTab.collectAsState()
    val activeLake by viewModel.activeLakeDetail.collectAsState()
    val activeMarket by viewModel.activeMarketDetail.collectAsState()

    Column(Modifier.fillMaxSize().background(FishTokDarkBg).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per enum entry, in declaration order, and the selected chip is
            // found by equality with the collected value. Tapping writes the flow directly rather
            // than going through a view model method.
            DiscoverSubTab.entries.forEach { tab ->
                FishTokChip(tab.label, tab == subTab) { viewModel.discoverSubTab.value = tab }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Any sub tab other than DISCOVER shows the venue section, so a new DiscoverSubTab entry
        // would land there as well.
        if (subTab == DiscoverSubTab.DISCOVER) {
            DiscoverSearchView(viewModel)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Unlike the top chips, venue chips go through selectLakesMarketsSubTab instead of
                // writing the flow themselves.
                LakesMarketsSubTab.entries.forEach { tab ->
                    FishTokChip(tab.label, tab == venueTab) { viewModel.selectLakesMarketsSubTab(tab) }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The when is exhaustive over LakesMarketsSubTab, so adding an entry requires a branch
            // here. LAKES and MARKETS share one view and differ only by the showMarkets flag.
            when (venueTab) {
                LakesMarketsSubTab.LAKES, LakesMarketsSubTab.MARKETS ->
                    UKVenueRadarView(viewModel, showMarkets = venueTab == LakesMarketsSubTab.MARKETS)
                LakesMarketsSubTab.MAP -> UKOpenMapView(viewModel)
                // Keying remember on the view model keeps getTideStations from running on every
                // recomposition. It runs again only when a different view model instance is passed
                // in.
                LakesMarketsSubTab.TIDES -> TidesView(remember(viewModel) { viewModel.getTideStations() })
            }
        }
    }
    // The dialogs sit after the Column and outside the tab branches, so a detail stays visible
    // whatever tab is showing. If both flows are set, both dialogs show. Dismissing one clears its
    // flow to null.
    activeLake?.let { LakeDetailDialog(it) { viewModel.activeLakeDetail.value = null } }
    activeMarket?.let { MarketDetailDialog(it) { viewModel.activeMarketDetail.value = null } }
}

// Search, fish filter chips, tag chips, matching anglers and catches.
@Composable
private fun DiscoverSearchView(viewModel: FishTokViewModel) {
    val query by viewModel.searchQuery.collectAsState()
    // fishFilter is kept as a State object rather than delegated, because it is handed whole to
    // DiscoverFilterItem below. Reads here go through .value.
    val fishFilter = viewModel.selectedFishFilter.collectAsState()
    val videos by viewModel.videos.collectAsState()
    val users by viewModel.allUsers.collectAsState()
    // This is recomputed only when the video list changes. It puts "all" first, then each
    // non-blank fish type once, in first-seen order. For example, videos of Pike, Carp and Pike
    // give all, Pike, Carp. distinct is case-sensitive, so "pike" and "Pike" would both get chips.
    val fishFilters = remember(videos) { listOf("all") + videos.map { it.fishType }.filter { it.isNotBlank() }.distinct() }
    // Tags from every video are flattened and a leading # is stripped, so "#carp" and "carp"
    // collapse into one chip. Blank tags are dropped, and only the first 20 distinct tags are
    // kept.
    val tags = remember(videos) { videos.flatMap { it.tags }.map { it.removePrefix("#") }.filter { it.isNotBlank() }.distinct().take(20) }
    // Trimming and removing a single leading # make a search for "#carp " match the same as
    // "carp".
    val q = query.trim().removePrefix("#")
    // Anglers match case-insensitively on username or display name, and a blank query keeps every
    // user. This filter and the catch filter below run on every recomposition, not inside
    // remember.
    val anglers = users.filter { q.isBlank() || it.username.contains(q, true) || it.displayName.contains(q, true) }
    // A catch must pass both the fish filter and the query. The fish comparison ignores case, and
    // "all" in any case lets every fish through. The query must be a case-insensitive substring of
    // the title, username, fish type, location or any tag. Tags are searched as stored, so a
    // stored "#carp" still contains q = "carp".
    val catches = videos.filter { v ->
        (fishFilter.value.equals("all", true) || v.fishType.equals(fishFilter.value, true)) &&
            (q.isBlank() || v.title.contains(q, true) || v.username.contains(q, true) || v.fishType.contains(q, true) ||
                v.location.contains(q, true) || v.tags.any { it.contains(q, true) })
    }

    // The field shows the raw query from the flow and writes each keystroke back through
    // setSearchQuery. The filtered lists above follow once the flow updates.
    OutlinedTextField(
        value = query,
        onValueChange = { viewModel.setSearchQuery(it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Search anglers, catches, tags", color = FishTokTextSecondary) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = FishTokTextSecondary) },
        singleLine = true,
        shape = RoundedCornerShape(20.dp),
        colors = fishTokFieldColors()
    )
    Spacer(Modifier.height(8.dp))
    // Everything under the search field scrolls in one LazyColumn. Each chip row is a nested
    // horizontal LazyRow held in a single item.
    LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(fishFilters.size, itemContent = DiscoverFilterItem(fishFilters, viewModel, fishFilter))
            }
        }
        // The tag row is left out when no video has a usable tag. The fish row always shows,
        // because its list holds at least "all".
        if (tags.isNotEmpty()) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(tags.size, itemContent = TagListItem(tags, viewModel))
            }
        }
        item { Text("Anglers", color = FishTokTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        // The empty note is an extra item. items with a count of zero adds nothing, so in that
        // case the header is followed only by this note.
        if (anglers.isEmpty()) item { Text("No anglers found", color = FishTokTextSecondary, fontSize = 12.sp) }
        items(anglers.size, itemContent = AnglerListItem(anglers, viewModel))
        item { Text("Catches", color = FishTokTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        if (catches.isEmpty()) item { Text("No catches match", color = FishTokTextSecondary, fontSize = 12.sp) }
        // Catch cards only display the video; no click handler is attached here.
        items(catches.size) { i ->
            val v = catches[i]
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = FishTokCardBg, border = BorderStroke(1.dp, FishTokBorder)) {
                Column(Modifier.padding(10.dp)) {
                    Text(v.title, color = FishTokTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("@${v.username} • ${v.fishType} • ${v.location}", color = FishTokTextSecondary, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Draws chip text with its first character uppercased, so "pike" shows as "Pike". The selected
 * chip is bold and uses the secondary colour.
 */
@Composable
internal fun FilterChipLabel(item: String, selected: Boolean) {
    Text(
        item.replaceFirstChar { it.uppercase() },
        color = if (selected) FishTokSecondary else FishTokTextSecondary,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/**
 * Wraps one selectFishFilter call for a single fish name as a () -> Unit, so a chip's click can be
 * passed as an object holding the view model and that name.
 */
internal class SelectFilterAction(private val viewModel: FishTokViewModel, private val fish: String) : () -> Unit {
    override fun invoke() = viewModel.selectFishFilter(fish)
}

/**
 * Tags in the list have already had their # removed, so it is added back for display only.
 */
@Composable
internal fun TagChipLabel(item: String) {
    Text("#$item", color = FishTokTextPrimary, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
}

// A tag chip searches for that tag.
internal class SelectTagAction(private val viewModel: FishTokViewModel, private val tag: String) : () -> Unit {
    /**
     * The tag, already stripped of its #, replaces the whole query, whatever had been typed. The
     * search view then matches it against titles, users, fish types, locations and tags.
     */
    override fun invoke() = viewModel.setSearchQuery(tag)
}

/**
 * The whole card is a single click target. An empty avatar string falls back to the first two
 * letters of the username in uppercase, so "reelking" shows RE; a one-letter username shows just
 * that letter.
 */
@Composable
internal fun AnglerDiscoverCard(item: UserProfile, onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = FishTokCardBg,
        border = BorderStroke(1.dp, FishTokBorder)
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(FishTokAccent), contentAlignment = Alignment.Center) {
                if (item.avatar.isNotEmpty()) {
                    AsyncImage(model = item.avatar, contentDescription = item.username, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(item.username.take(2).uppercase(), color = FishTokTextPrimary, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name column the space left after the avatar and the View label.
            // Long names therefore ellipsize instead of pushing the label off the row.
            Column(Modifier.weight(1f)) {
                Text("@${item.username}", color = FishTokTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${item.displayName} • ${item.followers} followers", color = FishTokTextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text("View", color = FishTokSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Holds one user so that a click on that angler's card asks the view model to open their profile.
 */
internal class ViewAnglerAction(private val viewModel: FishTokViewModel, private val user: UserProfile) : () -> Unit {
    override fun invoke() = viewModel.viewUserProfile(user)
}
