/*
 * Room access for marketplace listings: upsert one or many, stream them sorted, update in place,
 * or delete.
 */
package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tellemex.data.model.MarketplaceListing
import kotlinx.coroutines.flow.Flow

@Dao
interface MarketplaceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertListing(listing: MarketplaceListing)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertListings(listings: List<MarketplaceListing>)

    /**
     * Rows with higher isPromoted come first, then newest timestamp within each group.
     */
    @Query("SELECT * FROM marketplace_listings ORDER BY isPromoted DESC, timestamp DESC")
    fun getAllListings(): Flow<List<MarketplaceListing>>

    @Query("DELETE FROM marketplace_listings WHERE id = :id")
    suspend fun deleteListingById(id: Int)

    @Query("DELETE FROM marketplace_listings")
    suspend fun clearAllListings()

    /**
     * Matches by primary key; if no row matches, nothing is written, unlike the REPLACE inserts.
     */
    @Update
    suspend fun updateListing(listing: MarketplaceListing)
}
