package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellemex.data.model.UserProfile
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: UserProfile)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUsers(users: List<UserProfile>)

    @Query("SELECT * FROM users")
    fun getAllUsers(): Flow<List<UserProfile>>

    @Query("DELETE FROM users WHERE username IN (:usernames)")
    suspend fun deleteUsersByUsernames(usernames: List<String>)

    @Query("DELETE FROM users")
    suspend fun clearAllUsers()
}
