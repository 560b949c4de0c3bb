/*
 * Default key function that returns null for every string, whatever its value.
 */
package com.tellemex.ui.screens

internal object LiveBroadcastingStudioItemKeyDefault : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
