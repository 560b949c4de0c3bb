/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.tellemex.ui.screens

private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
