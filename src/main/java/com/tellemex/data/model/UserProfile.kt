package com.tellemex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Json

@Entity(tableName = "users")
data class UserProfile(
    @PrimaryKey val id: Int = 0,
    val username: String = "",
    @Json(name = "display_name") val displayName: String = "",
    val email: String = "",
    val avatar: String = "",
    @Json(name = "cover_image") val coverImage: String = "",
    val bio: String = "",
    val followers: Int = 0,
    val following: Int = 0,
    val verified: Boolean = false,
    val role: String = "angler",
    val source: String? = null,
    val authToken: String? = null
)
