/*
 * Maps a list index to the content type of the tag string at that position.
 */
package com.tellemex.ui.screens

@Suppress("UNUSED")
private class TagListContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
