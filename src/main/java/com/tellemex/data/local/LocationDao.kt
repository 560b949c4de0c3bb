/*
 * Room access for cached lakes and fish markets: bulk upsert, stream all rows, or wipe each table
 * separately.
 */
package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationDao {
    /**
     * REPLACE means a lake with an existing primary key overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLakes(lakes: List<LakeSpot>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMarkets(markets: List<FishMarket>)

    /**
     * Rows come in no set order; re-emits on table changes.
     */
    @Query("SELECT * FROM lakes")
    fun getAllLakes(): Flow<List<LakeSpot>>

    @Query("SELECT * FROM fish_markets")
    fun getAllMarkets(): Flow<List<FishMarket>>

    @Query("DELETE FROM lakes")
    suspend fun clearAllLakes()

    @Query("DELETE FROM fish_markets")
    suspend fun clearAllMarkets()
}
