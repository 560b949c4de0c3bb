/*
 * Click handler that writes its region into the shared selected-region state.
 */
package com.tellemex.ui.screens

import androidx.compose.runtime.MutableState

internal class UKOpenMapViewRegionClick(
    private val region: String,
    private val selectedRegion: MutableState<String>,
) : Function0<Unit> {
    override operator fun invoke() {
        selectedRegion.value = region
    }
}
