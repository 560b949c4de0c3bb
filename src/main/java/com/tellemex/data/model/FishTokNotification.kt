package com.tellemex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notifications")
data class FishTokNotification(
    @PrimaryKey val id: Int = 0,
    val title: String = "",
    val text: String = "",
    val type: String = "",
    val relatedId: String? = null,
    val timestamp: String = "",
    val isRead: Boolean = false
)
