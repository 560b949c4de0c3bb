/*
 * Wraps loadProfilePage as a suspending entry point, passing the user and six caller-owned state
 * holders straight through in the same order.
 */
package com.tellemex.ui.screens

import androidx.compose.runtime.MutableState
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost

/**
 * Returns whatever loadProfilePage returns, and must be called from a coroutine or another suspend
 * function.
 */
suspend fun profileLoadPageFirst(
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
