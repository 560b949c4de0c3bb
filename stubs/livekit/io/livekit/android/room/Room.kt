// Stand-in for LiveKit's Room (see io/livekit/android/LiveKit.kt): keeps the connection state and
// refuses what a real room refuses (blank URL or token, use before connect or after release).
package io.livekit.android.room

import android.content.Context
import io.livekit.android.room.participant.LocalParticipant
import livekit.org.webrtc.SurfaceViewRenderer

class Room(val context: Context) {
    var url: String? = null
        private set
    var token: String? = null
        private set
    var isConnected = false
        private set
    private var released = false
    val localParticipant = LocalParticipant(this)
    val videoRenderers = mutableListOf<SurfaceViewRenderer>()

    suspend fun connect(url: String, token: String) {
        check(!released) { "Room was released" }
        require(url.isNotBlank()) { "LiveKit URL is blank" }
        require(token.isNotBlank()) { "LiveKit token is blank" }
        this.url = url
        this.token = token
        isConnected = true
    }

    fun disconnect() {
        isConnected = false
        localParticipant.unpublishAll()
    }

    fun release() {
        disconnect()
        released = true
    }

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {
        check(!released) { "Room was released" }
        videoRenderers += viewRenderer
    }
}
