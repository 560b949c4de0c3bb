/*
 * Adapts a per-item content-type function to take an index, applying it to items[index].
 */
package com.tellemex.ui.screens

private class ItemContentTypeFunction(private val contentType: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int) = contentType(items[index])
}
