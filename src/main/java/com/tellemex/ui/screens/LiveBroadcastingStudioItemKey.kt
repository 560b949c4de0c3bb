/*
 * Turns a per-string key function into an index-based one by looking up items[index].
 */
package com.tellemex.ui.screens

private class LiveBroadcastingStudioItemKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
