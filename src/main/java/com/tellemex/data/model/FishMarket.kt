package com.tellemex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "fish_markets")
data class FishMarket(
    @PrimaryKey val id: Int = 0,
    val name: String = "",
    val region: String = "",
    val address: String = "",
    val description: String = "",
    val specialty: String = "",
    val openingHours: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val rating: Double = 0.0,
    val imageUrl: String = ""
)
