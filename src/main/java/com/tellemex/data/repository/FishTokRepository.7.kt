package com.tellemex.data.repository

import android.content.Context
import android.util.Log
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.LocationDao
import com.tellemex.data.local.MarketplaceDao
import com.tellemex.data.local.MessageDao
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.ListingDraft
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.TidePoint
import com.tellemex.data.model.TideStation
import com.tellemex.data.model.UserProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Suspend methods move their network and DAO work onto Dispatchers.IO, so callers may invoke them
 * from the main thread.
 */
class FishTokRepository(
    private val context: Context,
    private val marketplaceDao: MarketplaceDao,
    private val locationDao: LocationDao,
    private val messageDao: MessageDao
) {

    /**
     * Tries the direct fetch first, then the two API endpoints. Rows inserted before a failure
     * stay cached, so a products error still keeps the listings already written.
     */
    suspend fun refreshMarketplace() {
        withContext(Dispatchers.IO) {
            try {
                val directListings = FishTokApiClient.fetchMarketplaceDirect()
                if (directListings.isNotEmpty()) {
                    Log.i("FishTokRepo", "Fetched ${directListings.size} marketplace items from angler-hub.example")
                    marketplaceDao.insertListings(directListings)
                    // A non-empty direct result skips both API calls. An empty one falls through
                    // to them.
                    return@withContext
                }

                val listingsResponse = FishTokApiClient.apiService.getMarketplaceListings()
                if (listingsResponse.isSuccessful && !listingsResponse.body()?.list.isNullOrEmpty()) {
                    // The check above ensures body() returned a non-empty list before the non-null
                    // assertion.
                    marketplaceDao.insertListings(listingsResponse.body()!!.list)
                }

                // Runs whether or not the listings call succeeded. Products go into the same
                // listings table.
                val productsResponse = FishTokApiClient.apiService.getProducts()
                if (productsResponse.isSuccessful && !productsResponse.body()?.list.isNullOrEmpty()) {
                    marketplaceDao.insertListings(productsResponse.body()!!.list)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The result is whatever insertListing returns, or the Int from Log.w when the cache write
     * fails, hence the Any type.
     */
    suspend fun addListing(draft: ListingDraft, user: UserProfile): Any {
        return withContext(Dispatchers.IO) {
            // Publishing failures propagate; only the local cache write is best-effort.
            val published = MarketplacePublisher(context).publish(draft, user.id)
            try {
                marketplaceDao.insertListing(
                    MarketplaceListing(
                        published.id, user.id, user.username, draft.location, draft.title,
                        draft.price.toDouble(), draft.category, draft.description, published.image,
                        buyNowUrl = draft.buyNowUrl,
                        status = "active"
                    )
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch below so the coroutine still
                // stops. Moving this clause after that catch would swallow it.
                throw e
            } catch (e: Exception) {
                // The listing already exists remotely at this point, so the failure is only logged
                // and not thrown.
                Log.w("FishTokRepo", "Listing saved remotely; local cache refresh required.")
            }
        }
    }

    suspend fun deleteListing(listingId: Int) {
        withContext(Dispatchers.IO) {
            marketplaceDao.deleteListingById(listingId)
        }
    }

    fun getAllLakes(): Flow<List<LakeSpot>> = locationDao.getAllLakes()

    fun getAllMarkets(): Flow<List<FishMarket>> = locationDao.getAllMarkets()

    suspend fun refreshLakes() {
        withContext(Dispatchers.IO) {
            try {
                // There is no API fallback here. An empty result or any exception leaves the
                // stored lakes unchanged.
                val directLakes = FishTokApiClient.fetchLakesDirect()
                if (directLakes.isNotEmpty()) {
                    Log.i("FishTokRepo", "Fetched ${directLakes.size} lakes from angler-hub.example")
                    locationDao.insertLakes(directLakes)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * These are fixed in-memory values, not fetched or cached. A new list is built on every call.
     */
    fun getTideStations(): List<TideStation> {
        return listOf(
            TideStation(
                stationId = 1, stationName = "Hastings Beach & Pier", county = "East Sussex",
                nextEventType = "High Tide", nextEventTime = "14:42", nextEventHeight = "6.8m",
                tablePoints = listOf(
                    TidePoint("Low", "02:15", "1.1m", true),
                    TidePoint("High", "08:30", "6.5m", true),
                    TidePoint("Low", "14:42", "1.3m", false),
                    TidePoint("High", "21:05", "6.8m", false)
                ),
                fishingStrategy = "Bass & Whiting feeding aggressively on the flooding tide 2 hours before high water near rock groynes."
            ),
            TideStation(
                stationId = 2, stationName = "Eastbourne Beach & Sovereign Harbour", county = "East Sussex",
                nextEventType = "High Tide", nextEventTime = "14:28", nextEventHeight = "6.9m",
                tablePoints = listOf(
                    TidePoint("Low", "02:02", "0.9m", true),
                    TidePoint("High", "08:18", "6.7m", true),
                    TidePoint("Low", "14:28", "1.1m", false),
                    TidePoint("High", "20:52", "7.1m", false)
                ),
                fishingStrategy = "Target Flatfish & Mackerel off the shingle banks during slack water and early ebb."
            ),
            TideStation(
                stationId = 3, stationName = "Dover Admiralty Pier", county = "Kent",
                nextEventType = "High Tide", nextEventTime = "15:10", nextEventHeight = "6.2m",
                tablePoints = listOf(
                    TidePoint("Low", "02:40", "1.4m", true),
                    TidePoint("High", "09:05", "6.0m", true),
                    TidePoint("Low", "15:10", "1.5m", false),
                    TidePoint("High", "21:38", "6.3m", false)
                ),
                fishingStrategy = "Codling & Pollack active around deep water drop-offs on strong spring tides."
            ),
            TideStation(
                stationId = 4, stationName = "Brighton Marina", county = "East Sussex",
                nextEventType = "High Tide", nextEventTime = "14:15", nextEventHeight = "6.4m",
                tablePoints = listOf(
                    TidePoint("Low", "01:50", "1.2m", true),
                    TidePoint("High", "08:05", "6.2m", true),
                    TidePoint("Low", "14:15", "1.3m", false),
                    TidePoint("High", "20:38", "6.6m", false)
                ),
                fishingStrategy = "East arm provides excellent float fishing for Garfish, Wrasse and Mullet around high tide."
            ),
            TideStation(
                stationId = 5, stationName = "Camber Sands & Dungeness", county = "Kent / East Sussex Border",
                nextEventType = "High Tide", nextEventTime = "14:55", nextEventHeight = "7.2m",
                tablePoints = listOf(
                    TidePoint("Low", "02:25", "0.8m", true),
                    TidePoint("High", "08:45", "7.0m", true),
                    TidePoint("Low", "14:55", "1.0m", false),
                    TidePoint("High", "21:18", "7.3m", false)
                ),
                fishingStrategy = "Deep water shingle at Dungeness produces Smooth-hound, Rays and Bass on night tides."
            )
        )
    }

    fun getAllMessages(): Flow<List<DirectMessage>> = messageDao.getAllMessages()

    fun getConversation(u1: Int, u2: Int): Flow<List<DirectMessage>> = messageDao.getConversation(u1, u2)

}
