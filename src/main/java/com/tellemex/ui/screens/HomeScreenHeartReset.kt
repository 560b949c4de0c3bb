/*
 * Waits 800 ms, then clears showHeartAnimation; if the coroutine is cancelled during the delay,
 * the flag keeps its value.
 */
package com.tellemex.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class HomeScreenHeartReset(
    private val showHeartAnimation: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        delay(800L)
        showHeartAnimation.value = false
    }
}
