// Stand-in for the Android WebRTC engine (org.webrtc), whose natives run on devices only: the
// classes and members WebRtcEngine and CallScreen call, with the same names. A peer connection
// here negotiates for real in miniature: it writes offers and answers describing its tracks,
// gathers one host (or, relay-only, relay) candidate a track once it has a local description, and reports
// the remote video track once both descriptions and a remote candidate are in. No media flows.
package org.webrtc

import android.content.Context
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicInteger

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    /**
     * The library's Type also has PRANSWER and ROLLBACK; only these two exist here.
     */
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val mandatory = mutableListOf<KeyValuePair>()
}

interface VideoSink

open class MediaStreamTrack(private val id: String) {
    fun id(): String = id
}

class AudioTrack(id: String) : MediaStreamTrack(id)

class VideoTrack(id: String) : MediaStreamTrack(id) {
    val sinks = mutableListOf<VideoSink>()
    fun addSink(sink: VideoSink) { sinks += sink }
}

class AudioSource
class VideoSource

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class PeerConnection internal constructor(private val config: RTCConfiguration, private val observer: Observer) {
    enum class IceTransportsType { ALL, RELAY }

    class IceServer(val urls: List<String>)

    class RTCConfiguration(val iceServers: List<IceServer>) {
        @JvmField var iceTransportsType = IceTransportsType.ALL
    }

    /**
     * The library's Observer has many more callbacks, and its onAddTrack receives an RtpReceiver
     * and an array of MediaStream instead of the track.
     */
    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onAddTrack(track: MediaStreamTrack)
    }

    private val tracks = mutableListOf<MediaStreamTrack>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteCandidates = 0
    private var reported = false
    private var closed = false

    /**
     * The library's addTrack returns an RtpSender, but here it returns nothing.
     */
    fun addTrack(track: MediaStreamTrack) { tracks += track }

    /**
     * Here the observer is called synchronously on the caller's thread, while the library reports
     * offers and answers asynchronously from its signaling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = describe(SessionDescription.Type.OFFER, observer)

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (remote?.type != SessionDescription.Type.OFFER) return observer.onCreateFailure("no remote offer")
        describe(SessionDescription.Type.ANSWER, observer)
    }

    private fun describe(type: SessionDescription.Type, observer: SdpObserver) {
        if (closed) return observer.onCreateFailure("closed")
        val media = tracks.joinToString("") { "m=${if (it is VideoTrack) "video" else "audio"} 9 UDP/TLS/RTP/SAVPF 0\r\na=mid:${it.id()}\r\n" }
        observer.onCreateSuccess(SessionDescription(type, "v=0\r\no=- ${SESSION.incrementAndGet()} 2 IN IP4 127.0.0.1\r\ns=-\r\n$media"))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        if (closed) return sdpObserver.onSetFailure("closed")
        local = sdp
        sdpObserver.onSetSuccess()
        // Gathering runs on the engine's own thread, after the description is in use.
        val kind = if (config.iceTransportsType == IceTransportsType.RELAY) "relay" else "host"
        Thread {
            Thread.sleep(100)
            tracks.forEachIndexed { i, t ->
                if (!closed) observer.onIceCandidate(IceCandidate(t.id(), i, "candidate:$i 1 udp 2122260223 127.0.0.1 ${40000 + i} typ $kind"))
            }
        }.start()
        maybeConnected()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (closed) return observer.onSetFailure("closed")
        remote = sdp
        observer.onSetSuccess()
        maybeConnected()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remote == null) return false
        remoteCandidates++
        maybeConnected()
        return true
    }

    private fun maybeConnected() {
        val r = remote ?: return
        if (local == null || remoteCandidates == 0 || reported) return
        reported = true
        if ("m=video" in r.description) observer.onAddTrack(VideoTrack("remote-video"))
    }

    fun close() { closed = true }

    private companion object { val SESSION = AtomicInteger() }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        // Does nothing here, while the library's initialize loads and starts its native code.
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}
