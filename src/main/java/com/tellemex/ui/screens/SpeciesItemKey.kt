/*
 * Maps a list index to the key of the species string there.
 */
package com.tellemex.ui.screens

internal class SpeciesItemKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
