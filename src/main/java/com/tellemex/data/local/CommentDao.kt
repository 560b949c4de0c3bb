/*
 * Room data access for stored video comments: it streams comments per video, upserts them, and
 * deletes by comment, by video or all at once.
 */
package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellemex.data.model.VideoComment
import kotlinx.coroutines.flow.Flow

@Dao
interface CommentDao {
    /**
     * Newest first; the Flow emits again whenever the table changes.
     */
    @Query("SELECT * FROM video_comments WHERE videoId = :videoId ORDER BY timestamp DESC")
    fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>>

    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComment(comment: VideoComment)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComments(comments: List<VideoComment>)

    @Query("DELETE FROM video_comments WHERE id = :id")
    suspend fun deleteCommentById(id: Int)

    @Query("DELETE FROM video_comments WHERE videoId = :videoId")
    suspend fun clearCommentsForVideo(videoId: Int)

    @Query("DELETE FROM video_comments")
    suspend fun clearAllComments()
}
