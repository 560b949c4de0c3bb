package com.tellemex.data.model

data class TideStation(
    val stationId: Int,
    val stationName: String,
    val county: String,
    val nextEventType: String,
    val nextEventTime: String,
    val nextEventHeight: String,
    val tablePoints: List<TidePoint>,
    val fishingStrategy: String
)

data class TidePoint(
    val type: String,
    val time: String,
    val height: String,
    val isPast: Boolean
)
