/*
 * Lets Room store string lists as one text column joined by double pipes.
 */
package com.tellemex.data.local

import androidx.room.TypeConverter

class Converters {
    @TypeConverter
    fun fromStringList(value: List<String>?): String {
        return value?.joinToString("||") ?: ""
    }

    @TypeConverter
    fun toStringList(value: String?): List<String> {
        return if (value.isNullOrEmpty()) {
            emptyList()
        } else {
            // Blank pieces are dropped, so blank items are lost on a round trip.
            value.split("||").filter { it.isNotBlank() }
        }
    }
}
