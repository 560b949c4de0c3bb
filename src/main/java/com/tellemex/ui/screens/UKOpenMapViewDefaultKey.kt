/*
 * Key function that ignores its argument and always returns null.
 */
package com.tellemex.ui.screens

object UKOpenMapViewDefaultKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
