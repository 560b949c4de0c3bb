package com.tellemex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Json

@Entity(tableName = "direct_messages")
data class DirectMessage(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @Json(name = "from_user_id") val fromUserId: Int = 0,
    @Json(name = "from_username") val fromUsername: String = "",
    val fromAvatar: String = "",
    @Json(name = "to_user_id") val toUserId: Int = 0,
    @Json(name = "to_username") val toUsername: String = "",
    val text: String = "",
    val createdAt: String = "",
    val isRead: Boolean = false,
    @Json(name = "listing_id") val listingId: Int? = null,
    @Json(name = "listing_title") val listingTitle: String? = null
)
