/*
 * Content-type function that ignores its item and always returns null.
 */
package com.tellemex.ui.screens

@Suppress("UNUSED")
private object AnglerListNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
