/*
 * Adapts a per-profile content-type function into a lookup by list position.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

@Suppress("UNUSED")
private class AnglerListContentType(
    private val contentType: (UserProfile) -> Any?,
    private val items: List<UserProfile>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws from the list access.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
