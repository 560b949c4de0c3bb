/*
 * Wraps a per-item key function so that it takes an index into items.
 */
package com.tellemex.ui.screens

private class ItemKeyFunction(private val key: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
