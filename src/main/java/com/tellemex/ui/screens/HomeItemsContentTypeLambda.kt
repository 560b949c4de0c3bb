/*
 * Maps a list index to the content type of the profile at that index in items.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

import kotlin.jvm.internal.Lambda

class HomeItemsContentTypeLambda(
    private val contentType: Function1<UserProfile, Any?>,
    private val items: List<UserProfile>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
