/*
 * Holds a video API reply and maps its entries to domain posts.
 */
package com.tellemex.data.api

import com.tellemex.data.model.VideoPost

data class VideosResponse(
    val success: Any? = null,
    val status: String? = null,
    val videos: List<VideoDto>? = null,
    val data: List<VideoDto>? = null,
    val total: Any? = null,
    val totalPages: Int? = null,
    val error: String? = null
) {
    val list: List<VideoPost> get() {
        // Uses videos first, then data; both null gives an empty list.
        val list = videos ?: data ?: emptyList()
        return list.map { it.toDomain() }
    }
}
