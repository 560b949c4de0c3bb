package com.tellemex.data.model

data class UserAppSettings(
    val messagesEnabled: Boolean = true,
    val callsEnabled: Boolean = true,
    val soundsEnabled: Boolean = true,
    val biteAlarmsEnabled: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val requireFollowToMessage: Boolean = true,
    val showOnlineStatus: Boolean = true,
    val mutedUsers: List<String> = emptyList()
)
