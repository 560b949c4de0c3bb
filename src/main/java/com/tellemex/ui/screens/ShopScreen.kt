/*
 * Shows the marketplace listings from the view model, filtered by category and price band and
 * ordered by the chosen sort. The result is recomputed only when the listings or one of the three
 * filter values changes. Three chip rows send the user's choices back to the view model, which
 * then emits new values through its flows. A row opens the listing's details; Share and, for the
 * user's own listings, Delete go back to the view model. A listing set for sharing opens a share
 * dialog until the view model clears it.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.tellemex.data.api.FishTokUrlHelper
import com.tellemex.data.model.ListingDraft
import com.tellemex.ui.components.ShareDialog
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel
import java.util.Locale

// Filter values as the view model keeps them, with their labels.
private val shopSorts = listOf("featured" to "Featured", "newest" to "Newest", "price_low" to "Price: low to high", "price_high" to "Price: high to low")
/**
 * These keys must match the strings that the price filter below checks. "all", like any unknown
 * key, lets every price through.
 */
private val shopPrices = listOf("all" to "Any price", "under_50" to "Under £50", "50_200" to "£50 – £200", "over_200" to "Over £200")

/**
 * Marketplace screen: a header with a Sell button, three filter chip rows, and the filtered
 * listing list or an empty message.
 */
@Composable
fun ShopScreen(
    viewModel: FishTokViewModel,
    modifier: Modifier = Modifier
) {
    val listings by viewModel.marketplaceListings.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val category by viewModel.selectedShopCategory.collectAsState()
    val sort by viewModel.selectedShopSort.collectAsState()
    val priceRange by viewModel.selectedPriceRange.collectAsState()
    val shareListing by viewModel.activeShareListing.collectAsState()

    // "featured" keeps the cache's order: promoted first, then newest.
    val shown = remember(listings, category, sort, priceRange) {
        // The category matches "all" or is compared ignoring case. The price bands share their
        // edges: 50.0 falls in "50_200" and not "under_50", and 200.0 falls in "50_200" and not
        // "over_200".
        val filtered = listings.filter { listing ->
            (category == "all" || listing.category.equals(category, true)) && when (priceRange) {
                "under_50" -> listing.price < 50.0
                "50_200" -> listing.price in 50.0..200.0
                "over_200" -> listing.price > 200.0
                else -> true
            }
        }
        // The sorts are stable, so equal prices or timestamps keep the cache's order. Any other
        // key, including "featured", leaves the filtered order as it is.
        when (sort) {
            "newest" -> filtered.sortedByDescending { it.timestamp }
            "price_low" -> filtered.sortedBy { it.price }
            "price_high" -> filtered.sortedByDescending { it.price }
            else -> filtered
        }
    }

    Column(modifier.fillMaxSize().background(FishTokDarkBg).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Angler Marketplace", color = FishTokSecondary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The count is taken after filtering, so it changes with the chips.
                Text("${shown.size} listings from UK anglers", color = FishTokTextSecondary, fontSize = 11.sp)
            }
            // Opens the add-listing dialog through the view model's flag.
            Button(
                onClick = { viewModel.activeAddListingDialog.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = FishTokSecondary, contentColor = FishTokDarkBg)
            ) { Text("Sell", fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(8.dp))
        // "All" comes first, then each category. The key stays as given while the label gets a UK
        // title-case first letter, so "rods" is shown as "Rods".
        ShopChipRow(listOf("all" to "All") + ListingDraft.categories.map { it to it.replaceFirstChar { c -> c.titlecase(Locale.UK) } }, category) { viewModel.selectShopCategory(it) }
        ShopChipRow(shopSorts, sort) { viewModel.selectShopSort(it) }
        ShopChipRow(shopPrices, priceRange) { viewModel.selectPriceRange(it) }

        Spacer(Modifier.height(8.dp))
        if (shown.isEmpty()) {
            Text("No listings match these filters", color = FishTokTextSecondary, modifier = Modifier.padding(vertical = 12.dp))
        } else {
            // weight(1f) gives the list the height left under the header and chips, so only the
            // listings scroll.
            LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys must be unique listing ids, or LazyColumn rejects the list.
                items(shown, key = { it.id }) { listing ->
                    Surface(
                        Modifier.fillMaxWidth().clickable { viewModel.activeProductDetail.value = listing },
                        shape = RoundedCornerShape(14.dp),
                        color = FishTokCardBg,
                        border = BorderStroke(1.dp, FishTokBorder)
                    ) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            AsyncImage(
                                model = runCatching { FishTokUrlHelper.resolveUrl(listing.imageUrl) }.getOrNull(),
                                contentDescription = listing.title,
                                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)).background(FishTokDarkBg),
                                contentScale = ContentScale.Crop
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(listing.title, color = FishTokTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The UK locale fixes the decimal point and two places, so 12.5 is
                                // shown as "£12.50".
                                Text(String.format(Locale.UK, "£%.2f", listing.price), color = FishTokSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                Text("@${listing.seller} • ${listing.location}", color = FishTokTextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Row {
                                    TextButton(onClick = { viewModel.openShareListing(listing) }) { Text("Share", color = FishTokSecondary, fontSize = 12.sp) }
                                    // Delete is offered only when the listing's userId equals the
                                    // signed-in user's id.
                                    if (listing.userId == currentUser?.id) {
                                        // This deletes straight away, with no confirmation step.
                                        TextButton(onClick = { viewModel.deleteListing(listing.id) }) { Text("Delete", color = FishTokLike, fontSize = 12.sp) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Copying to a local val lets the null check smart-cast; a delegated property could not be
    // smart-cast.
    val sharing = shareListing
    if (sharing != null) {
        // The deep link is built from the listing's id, and dismissing tells the view model to
        // clear the share state.
        ShareDialog(
            title = sharing.title,
            deeplink = "https://clipshare.example/listing?id=${sharing.id}",
            onDismiss = { viewModel.closeShare() }
        )
    }
}

/**
 * One horizontal row of chips for value and label pairs. A chip is selected when its value equals
 * selected, ignoring case, and a tap passes that value back.
 */
@Composable
private fun ShopChipRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(options) { (value, label) ->
            FilterChip(selected = selected.equals(value, true), onClick = { onSelect(value) }, label = { Text(label, fontSize = 11.sp) })
        }
    }
}
