/*
 * Click handler bound to one lake that passes it to the selection callback when invoked.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.LakeSpot

internal class UKVenueRadarViewLakeClick(
    private val onSelectLake: Function1<LakeSpot, Unit>,
    private val lake: LakeSpot,
) : Function0<Unit> {
    override operator fun invoke() {
        onSelectLake(lake)
    }
}
