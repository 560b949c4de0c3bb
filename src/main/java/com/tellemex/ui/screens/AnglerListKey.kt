/*
 * Turns a per-profile key function into one that takes a list index.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

@Suppress("UNUSED")
private class AnglerListKey(
    private val key: (UserProfile) -> Any,
    private val items: List<UserProfile>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
