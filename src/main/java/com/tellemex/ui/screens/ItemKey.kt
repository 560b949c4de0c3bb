/*
 * Maps a lazy-list index to the key computed for items[index].
 */
package com.tellemex.ui.screens

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
