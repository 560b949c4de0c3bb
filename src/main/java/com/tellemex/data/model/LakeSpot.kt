package com.tellemex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lakes")
data class LakeSpot(
    @PrimaryKey val id: Int = 0,
    val name: String = "",
    val region: String = "",
    val address: String = "",
    val description: String = "",
    val fishSpecies: List<String> = emptyList(),
    val dayTicketPrice: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val rating: Double = 0.0,
    val amenities: List<String> = emptyList(),
    val imageUrl: String = ""
)
