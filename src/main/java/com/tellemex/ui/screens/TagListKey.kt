/*
 * Resolves a list index to the key of the tag at that position.
 */
package com.tellemex.ui.screens

@Suppress("UNUSED")
private class TagListKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
