/*
 * Maps a lazy-list index to contentType applied to items[index].
 */
package com.tellemex.ui.screens

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
