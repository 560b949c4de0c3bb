// Stand-in for LiveKit's track classes (see io/livekit/android/LiveKit.kt).
package io.livekit.android.room.track

import livekit.org.webrtc.VideoSink

/**
 * addRenderer only stores the sink; unlike LiveKit, no video frames ever reach it.
 */
abstract class Track {
    enum class Source { CAMERA, MICROPHONE }
}

class AudioTrack : Track()

class VideoTrack : Track() {
    val sinks = mutableListOf<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        sinks += renderer
    }
}

class TrackPublication(val track: Track?) {
    var muted = false
}
