package com.tellemex.live

import android.content.Context
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Connects to FishTok Live rooms: as the broadcaster (microphone and camera published) or as a viewer.
 */
class FishTokLiveKitManager(context: Context) {
    private val appContext = context.applicationContext
    private var room: Room? = null
    private var renderer: SurfaceViewRenderer? = null

    suspend fun start(serverUrl: String, token: String): Result<Unit> = connect(serverUrl, token, publish = true)

    suspend fun join(url: String, token: String): Result<Unit> = connect(url, token, publish = false)

    private suspend fun connect(url: String, token: String, publish: Boolean): Result<Unit> {
        stop()
        val newRoom = LiveKit.create(appContext)
        room = newRoom
        return runCatching {
            newRoom.connect(url, token)
            if (publish) {
                newRoom.localParticipant.setMicrophoneEnabled(true)
                newRoom.localParticipant.setCameraEnabled(true)
                renderer?.let { attachRenderer(it) }
            }
        }.onFailure { stop() }
    }

    fun stop() {
        room?.disconnect()
        room?.release()
        room = null
    }

    suspend fun setMicrophoneMuted(muted: Boolean) {
        room?.localParticipant?.setMicrophoneEnabled(!muted)
    }

    /** Shows the local camera in [renderer]; kept for a room that connects later. */
    fun attachRenderer(renderer: SurfaceViewRenderer) {
        this.renderer = renderer
        val currentRoom = room ?: return
        val camera = currentRoom.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack ?: return
        currentRoom.initVideoRenderer(renderer)
        camera.addRenderer(renderer)
    }
}
