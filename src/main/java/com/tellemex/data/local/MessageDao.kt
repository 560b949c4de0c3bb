package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellemex.data.model.DirectMessage
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: DirectMessage): Long

    @Query("DELETE FROM direct_messages WHERE id = :id")
    suspend fun deleteMessageById(id: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<DirectMessage>)

    // Oldest first, so the last message of a thread is the newest.
    @Query("SELECT * FROM direct_messages ORDER BY createdAt ASC, id ASC")
    fun getAllMessages(): Flow<List<DirectMessage>>

    @Query("SELECT * FROM direct_messages WHERE (fromUserId = :u1 AND toUserId = :u2) OR (fromUserId = :u2 AND toUserId = :u1) ORDER BY createdAt ASC, id ASC")
    fun getConversation(u1: Int, u2: Int): Flow<List<DirectMessage>>

    @Query("DELETE FROM direct_messages")
    suspend fun clearAllMessages()
}
