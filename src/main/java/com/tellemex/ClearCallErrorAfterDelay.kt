package com.tellemex

import com.tellemex.ui.viewmodel.FishTokViewModel
import kotlinx.coroutines.delay

/** Clears the call error message after four seconds. */
private suspend fun clearCallErrorAfterDelay(viewModel: FishTokViewModel) {
    // Cancelling the calling coroutine during this wait skips the clear below.
    delay(4000)
    viewModel.callErrorMessage.value = null
}

internal suspend fun callErrorEffect(viewModel: FishTokViewModel) = clearCallErrorAfterDelay(viewModel)
