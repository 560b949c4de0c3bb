/*
 * Binds a user to the profile-opening callback, giving an action that takes no arguments.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

private class OpenProfileAction(private val onOpenProfile: (UserProfile) -> Unit, private val user: UserProfile) : Function0<Unit> {
    override fun invoke() = onOpenProfile(user)
}
