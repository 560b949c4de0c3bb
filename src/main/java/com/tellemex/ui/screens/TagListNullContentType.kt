/*
 * Gives every tag the same null content type, whatever the item.
 */
package com.tellemex.ui.screens

@Suppress("UNUSED")
private object TagListNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
