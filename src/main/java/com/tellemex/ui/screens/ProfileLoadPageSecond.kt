/*
 * Gives a second suspending entry point with the same signature and delegation as
 * profileLoadPageFirst, forwarding every argument to loadProfilePage unchanged.
 */
package com.tellemex.ui.screens

import androidx.compose.runtime.MutableState
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost

/**
 * The holders are passed as references, so any state loadProfilePage writes into them reaches the
 * caller.
 */
suspend fun profileLoadPageSecond(
    user: UserProfile,
    profileBusy: MutableState<Boolean>,
    profileMore: MutableState<Boolean>,
    profileError: MutableState<String?>,
    profilePage: MutableState<Int>,
    userVideos: MutableState<List<VideoPost>>,
    profileTotal: MutableState<Int>,
) = loadProfilePage(
    user,
    profileBusy,
    profileMore,
    profileError,
    profilePage,
    userVideos,
    profileTotal
)
