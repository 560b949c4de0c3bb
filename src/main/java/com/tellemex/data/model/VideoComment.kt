package com.tellemex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Json

@Entity(tableName = "video_comments")
data class VideoComment(
    @PrimaryKey val id: Int = 0,
    @Json(name = "video_id") val videoId: Int = 0,
    @Json(name = "user_id") val userId: Int = 0,
    val username: String = "",
    val userAvatar: String = "",
    val userVerified: Boolean = false,
    val text: String = "",
    val timestamp: String = ""
)
