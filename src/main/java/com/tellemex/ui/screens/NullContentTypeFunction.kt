/*
 * A content-type function that returns null for every item, whatever is passed in.
 */
package com.tellemex.ui.screens

private object NullContentTypeFunction : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
