// Stand-in for LiveKit's Android SDK (io.livekit:livekit-android), which cannot be had whole here:
// only the classes and members FishTokLiveKitManager calls, compiled in place of the real package.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
