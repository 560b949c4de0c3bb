/*
 * Turns a per-lake key function into an index-based one by looking up the lake first.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.LakeSpot

internal class LakeItemKey(
    private val key: (LakeSpot) -> Any?,
    private val items: List<LakeSpot>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val lake = items[index]
        return key(lake)
    }
}
