package com.tellemex.data.model

data class LiveStream(
    val id: Int = 0,
    val userId: Int = 0,
    val username: String = "",
    val userAvatar: String = "",
    val title: String = "",
    val location: String = "",
    val fishType: String = "",
    val viewers: Int = 0,
    val thumbnail: String = "",
    val playbackId: Int? = null
)
