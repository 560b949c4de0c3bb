/*
 * Maps a list index to its item's content type via the wrapped function.
 */
package com.tellemex.ui.screens

internal class TidesViewContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
