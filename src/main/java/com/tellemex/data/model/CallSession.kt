package com.tellemex.data.model

import com.squareup.moshi.Json

data class CallSession(
    @Json(name = "call_id") val callId: String = "",
    val fromUser: String = "",
    val toUser: String = "",
    val isVideo: Boolean = false,
    val status: String = "",
    val roomUrl: String = ""
)
