// Stand-in for LiveKit's WebRTC renderer (see io/livekit/android/LiveKit.kt): a plain SurfaceView
// that a room's video track can be attached to.
package livekit.org.webrtc

import android.content.Context
import android.view.SurfaceView

interface VideoSink

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink
