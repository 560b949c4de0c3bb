/*
 * Binds a user to the open-chat callback, giving an action that takes no arguments.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

private class OpenChatAction(private val onOpenChat: (UserProfile) -> Unit, private val user: UserProfile) : Function0<Unit> {
    override fun invoke() = onOpenChat(user)
}
