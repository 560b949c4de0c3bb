/*
 * Room data access for the videos table. Both reads sort pinned videos first, then the rest. The
 * Flow read emits again after the table changes, while the suspend read returns a single snapshot.
 * Inserts overwrite rows that share a primary key. replaceVideos deletes and reinserts inside one
 * transaction, so if the insert fails the delete is rolled back.
 */
package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.tellemex.data.model.VideoPost
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoDao {
    /**
     * Rows with isSticky set come first, ordered by stickyOrder, and the rest follow newest first.
     * getAllVideosList repeats this same ordering.
     */
    @Query("SELECT * FROM videos ORDER BY isSticky DESC, stickyOrder ASC, createdAt DESC")
    fun getAllVideos(): Flow<List<VideoPost>>

    @Query("SELECT * FROM videos ORDER BY isSticky DESC, stickyOrder ASC, createdAt DESC")
    suspend fun getAllVideosList(): List<VideoPost>

    @Query("SELECT * FROM videos WHERE id = :id")
    suspend fun getVideoById(id: Int): VideoPost?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVideo(video: VideoPost)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVideos(videos: List<VideoPost>)

    @Update
    suspend fun updateVideo(video: VideoPost)

    /**
     * Writes only the isLiked column, so other stored fields keep their values, unlike
     * updateVideo, which writes the whole row.
     */
    @Query("UPDATE videos SET isLiked = :liked WHERE id = :id")
    suspend fun updateVideoLiked(id: Int, liked: Boolean)

    @Query("UPDATE videos SET isSaved = :saved WHERE id = :id")
    suspend fun updateVideoSaved(id: Int, saved: Boolean)

    @Query("DELETE FROM videos")
    suspend fun clearAllVideos()

    @Transaction
    suspend fun replaceVideos(videos: List<VideoPost>) {
        clearAllVideos()
        insertVideos(videos)
    }

    /**
     * An empty list matches no rows, so nothing is deleted.
     */
    @Query("DELETE FROM videos WHERE username IN (:usernames)")
    suspend fun deleteVideosByUsernames(usernames: List<String>)

    @Query("DELETE FROM videos WHERE id = :id")
    suspend fun deleteVideoById(id: Int)
}
