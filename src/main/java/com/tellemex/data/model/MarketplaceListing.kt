package com.tellemex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Json

@Entity(tableName = "marketplace_listings")
data class MarketplaceListing(
    @PrimaryKey val id: Int = 0,
    @Json(name = "user_id") val userId: Int = 0,
    val seller: String = "",
    val location: String = "",
    val title: String = "",
    val price: Double = 0.0,
    val category: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val buyNowUrl: String = "",
    val status: String = "",
    val isPromoted: Boolean = false,
    val timestamp: String = ""
)
