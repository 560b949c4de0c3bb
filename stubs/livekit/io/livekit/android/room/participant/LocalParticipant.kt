// Stand-in for LiveKit's LocalParticipant (see io/livekit/android/LiveKit.kt): publishes the
// microphone and camera as tracks of the connected room.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack

/**
 * Tracks made here capture nothing and are published nowhere, unlike LiveKit, which records the
 * device and publishes it to the room.
 */
class LocalParticipant(private val room: Room) {
    private val publications = mutableMapOf<Track.Source, TrackPublication>()

    val isMicrophoneEnabled: Boolean get() = publications[Track.Source.MICROPHONE]?.muted == false
    val isCameraEnabled: Boolean get() = publications[Track.Source.CAMERA]?.muted == false

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.CAMERA, enabled)

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    internal fun unpublishAll() = publications.clear()

    private fun setEnabled(source: Track.Source, enabled: Boolean): Boolean {
        check(room.isConnected) { "Not connected to a room" }
        val publication = publications.getOrPut(source) {
            TrackPublication(if (source == Track.Source.CAMERA) VideoTrack() else AudioTrack())
        }
        publication.muted = !enabled
        return true
    }
}
