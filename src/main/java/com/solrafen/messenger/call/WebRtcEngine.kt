/*
 * Manages the one WebRTC peer connection of the current call and exchanges descriptions and ICE
 * candidates through caller-supplied callbacks. start builds the connection with an audio track,
 * plus a video track for video calls, and the initiator creates an offer right away.
 * handleRemoteOffer and handleRemoteAnswer set the remote description, then apply the candidates
 * buffered in pendingIce. Local descriptions are passed to the callback before they are set
 * locally. Every public mutator is synchronized because pc, remoteDescriptionSet and pendingIce
 * are shared between them.
 */
package com.solrafen.messenger.call

import android.content.Context
import com.solrafen.messenger.security.AppLock
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Owns the one peer connection of the current call. Remote ICE candidates that arrive before
 * [start] or before the remote description are buffered and applied once it is set. With relay
 * calls switched on (AppLock), only relay candidates are gathered, so the peer never learns this
 * device's address.
 */
@Singleton
class WebRtcEngine @Inject constructor(@ApplicationContext private val context: Context) {

    interface Callbacks {
        fun onLocalDescription(sdp: SessionDescription)
        fun onIceCandidate(candidate: IceCandidate)
        fun onRemoteVideoTrack(track: VideoTrack)
    }

    /**
     * Lazy, so the native library is initialized just once, right before the first factory is
     * built.
     */
    private val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    private var pc: PeerConnection? = null
    private var callbacks: Callbacks? = null
    private var remoteDescriptionSet = false
    private val pendingIce = mutableListOf<IceCandidate>()

    @Synchronized
    fun start(initiator: Boolean, isVideo: Boolean, callbacks: Callbacks) {
        // Any earlier connection is closed. pendingIce is kept, so candidates received before
        // start are applied once the remote description arrives; only stop clears it.
        pc?.close()
        remoteDescriptionSet = false
        this.callbacks = callbacks
        val config = PeerConnection.RTCConfiguration(ICE_SERVERS).apply {
            // Relay-only transport gathers just TURN relay candidates, so this device's own
            // addresses are never offered to the peer.
            if (AppLock(context).relayCallsEnabled) iceTransportsType = PeerConnection.IceTransportsType.RELAY
        }
        val conn = factory.createPeerConnection(config, object : PeerConnection.Observer {
            // Goes through the field rather than a captured parameter, so events arriving after
            // stop find null and are dropped.
            override fun onIceCandidate(candidate: IceCandidate) { this@WebRtcEngine.callbacks?.onIceCandidate(candidate) }
            override fun onAddTrack(track: MediaStreamTrack) {
                if (track is VideoTrack) this@WebRtcEngine.callbacks?.onRemoteVideoTrack(track)
            }
        }) ?: error("peer connection unavailable")
        conn.addTrack(factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints())))
        if (isVideo) conn.addTrack(factory.createVideoTrack("video0", factory.createVideoSource(false)))
        pc = conn
        // Only the initiator creates an offer; the other side waits for handleRemoteOffer to
        // answer it.
        if (initiator) conn.createOffer(describeAndSend(conn), constraints(isVideo))
    }

    @Synchronized
    fun handleRemoteOffer(sdp: String, isVideo: Boolean) {
        // An offer that arrives before start finds no connection and is dropped.
        val conn = pc ?: return
        // The remote description must be set before draining or answering, so buffered candidates
        // have a description to attach to.
        conn.setRemoteDescription(NoOp, SessionDescription(SessionDescription.Type.OFFER, sdp))
        remoteDescriptionSet = true
        drainIce(conn)
        conn.createAnswer(describeAndSend(conn), constraints(isVideo))
    }

    @Synchronized
    fun handleRemoteAnswer(sdp: String) {
        val conn = pc ?: return
        conn.setRemoteDescription(NoOp, SessionDescription(SessionDescription.Type.ANSWER, sdp))
        remoteDescriptionSet = true
        drainIce(conn)
    }

    @Synchronized
    fun handleRemoteIce(candidate: IceCandidate) {
        val conn = pc
        // Candidates are buffered until a connection exists and its remote description has been
        // set, then added directly.
        if (conn == null || !remoteDescriptionSet) pendingIce += candidate else conn.addIceCandidate(candidate)
    }

    @Synchronized
    fun stop() {
        pc?.close()
        pc = null
        callbacks = null
        remoteDescriptionSet = false
        pendingIce.clear()
    }

    fun attachRemoteVideoSink(renderer: SurfaceViewRenderer, track: VideoTrack) {
        track.addSink(renderer)
    }

    private fun drainIce(conn: PeerConnection) {
        pendingIce.forEach { conn.addIceCandidate(it) }
        pendingIce.clear()
    }

    /**
     * Sends the created description to the peer first and then sets it locally; a failed create or
     * set is silently ignored through NoOp.
     */
    private fun describeAndSend(conn: PeerConnection) = object : SdpObserver by NoOp {
        override fun onCreateSuccess(sdp: SessionDescription) {
            callbacks?.onLocalDescription(sdp)
            conn.setLocalDescription(NoOp, sdp)
        }
    }

    private fun constraints(isVideo: Boolean) = MediaConstraints().apply {
        mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
        // Video is requested only for video calls, so audio calls negotiate audio alone.
        mandatory += MediaConstraints.KeyValuePair("OfferToReceiveVideo", isVideo.toString())
    }

    /**
     * Ignores every SDP result, failures included, for the calls that need no follow-up.
     */
    private object NoOp : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = Unit
        override fun onSetFailure(error: String) = Unit
    }

    private companion object {
        val ICE_SERVERS = listOf(PeerConnection.IceServer(listOf("stun:stun.l.google.com:19302")))
    }
}
