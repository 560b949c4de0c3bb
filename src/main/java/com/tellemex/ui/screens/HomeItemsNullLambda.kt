package com.tellemex.ui.screens

import kotlin.jvm.internal.Lambda

// Default content type for list items: none
object HomeItemsNullLambda : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
