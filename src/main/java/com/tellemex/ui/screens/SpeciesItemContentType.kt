/*
 * Maps a list index to the content type of the species string at that index.
 */
package com.tellemex.ui.screens

internal class SpeciesItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
