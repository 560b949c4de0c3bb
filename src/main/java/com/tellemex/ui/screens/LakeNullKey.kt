package com.tellemex.ui.screens

import com.tellemex.data.model.LakeSpot

// Default per-item function of the lazy list: no value for any lake.
internal object LakeNullKey : Function1<LakeSpot, Nothing?> {
    /**
     * Ignores the lake and always yields null.
     */
    override fun invoke(lake: LakeSpot): Nothing? = null
}
