/*
 * Holds a user and onOpenChat; invoking it with no arguments passes that user to the callback.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

private class OpenChatFromListAction(private val onOpenChat: (UserProfile) -> Unit, private val user: UserProfile) : Function0<Unit> {
    override fun invoke() = onOpenChat(user)
}
