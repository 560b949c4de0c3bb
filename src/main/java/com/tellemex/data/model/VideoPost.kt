package com.tellemex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Json

@Entity(tableName = "videos")
data class VideoPost(
    @PrimaryKey val id: Int = 0,
    val remoteVideoId: Int? = null,
    @Json(name = "user_id") val userId: Int = 0,
    val username: String = "",
    val userAvatar: String = "",
    val userVerified: Boolean = false,
    val title: String = "",
    val description: String = "",
    val fishType: String = "",
    val location: String = "",
    val tags: List<String> = emptyList(),
    @Json(name = "video_url") val videoUrl: String = "",
    val thumbnailUrl: String = "",
    val views: Int = 0,
    val likes: Int = 0,
    val comments: Int = 0,
    val isLiked: Boolean = false,
    val isSaved: Boolean = false,
    val isFollowing: Boolean = false,
    val isLive: Boolean = false,
    val isSticky: Boolean = false,
    val stickyOrder: Int = 0,
    // Display text such as "Just now"; createdAt is the sort key.
    val timestamp: String = "",
    val createdAt: String = ""
)
