package com.tellemex.notification

import android.content.Context
import android.content.Intent

/**
 * Opens the outside FishTok messenger app when one is installed.
 */
object MessengerLink {
    private const val MESSENGER_PACKAGE = "com.tellemex.messenger"

    /** Returns false when no messenger answers, so the caller shows the in-app Messages tab. */
    fun open(context: Context): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(MESSENGER_PACKAGE) ?: return false
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
