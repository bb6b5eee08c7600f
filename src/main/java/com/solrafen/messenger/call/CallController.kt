/*
 * Drives one call at a time by turning user actions and incoming signaling messages into changes
 * of a single state flow and into calls on the WebRTC engine. On an outgoing call, the engine's
 * offer is sent to the peer, and the state moves to InCall when an Answer comes back from that
 * same peer. An Offer received while idle is parked with its SDP until acceptIncoming starts the
 * engine as answerer and hands it that offer. ICE candidates are relayed both ways, and incoming
 * ones are kept only if they come from the current peer. A hang-up from either side resets the
 * state, clears the remote track and stops the engine.
 */
package com.solrafen.messenger.call

import android.util.Log
import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.network.SignalingClient
import com.solrafen.messenger.shared.SignalingMessage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Process-wide call lifecycle manager.
 *
 * States:
 *   Idle         nothing happening
 *   Outgoing     we dialed someone, waiting for an Answer
 *   Incoming     they dialed us, user must accept/decline
 *   InCall       offer/answer done, peer connection live
 *
 * The WebRtcEngine owns the actual peer connection; we just shuffle
 * signaling messages between the engine and the signaling client.
 */
@Singleton
class CallController @Inject constructor(
    private val signaling: SignalingClient,
    private val identityRepo: IdentityRepository,
    private val rtc: WebRtcEngine,
) {
    /**
     * Each non-idle state carries peerAccountId because handleSignal and hangUp use it to pick the
     * peer. Incoming also keeps the offer SDP, because the engine is not started until the user
     * accepts.
     */
    sealed class State {
        data object Idle : State()
        data class Outgoing(val peerAccountId: String, val isVideo: Boolean) : State()
        data class Incoming(
            val peerAccountId: String,
            val isVideo: Boolean,
            val pendingOfferSdp: String,
        ) : State()
        /**
         * startedAtMs is wall-clock time at the switch to InCall. For the callee that is the
         * moment of acceptance; for the caller it is when the Answer arrives.
         */
        data class InCall(val peerAccountId: String, val isVideo: Boolean, val startedAtMs: Long) : State()
    }

    /**
     * SupervisorJob keeps a failed child coroutine from cancelling this scope, which also runs the
     * long-lived signaling collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    /** Track for the incoming video. Null until the engine
     *  fires onRemoteVideoTrack. */
    val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()

    /**
     * The collector lives as long as this singleton, and every signaling message, call-related or
     * not, passes through handleSignal.
     */
    init {
        scope.launch {
            signaling.incoming.collect { msg -> handleSignal(msg) }
        }
    }

    /** Initiate an outgoing call. */
    fun startCall(peerAccountId: String, isVideo: Boolean) {
        // The state is set synchronously, before the engine starts, so hangUp called right after
        // this still finds the peer and sends a Hangup.
        _state.value = State.Outgoing(peerAccountId, isVideo)
        scope.launch {
            // The own account id is fetched per call and used as the from field of every message
            // this call sends.
            val ownId = identityRepo.bootstrap().accountId
            rtc.start(
                initiator = true,
                isVideo = isVideo,
                callbacks = object : WebRtcEngine.Callbacks {
                    override fun onLocalDescription(sdp: SessionDescription) {
                        // The initiator forwards only offers; any other description type the
                        // engine reports is ignored here.
                        if (sdp.type != SessionDescription.Type.OFFER) return
                        scope.launch {
                            // A failed send ends the call, as a Hangup from the peer would.
                            runCatching {
                                signaling.send(
                                    SignalingMessage.Offer(
                                        from     = ownId,
                                        to       = peerAccountId,
                                        sdp      = sdp.description,
                                        callType = if (isVideo) "video" else "audio",
                                    )
                                )
                            }.onFailure {
                                Log.w(TAG, "offer not sent: ${it.message}")
                                _state.value = State.Idle
                                _remoteVideoTrack.value = null
                                rtc.stop()
                            }
                        }
                    }
                    override fun onIceCandidate(candidate: IceCandidate) {
                        scope.launch { sendIce(ownId, peerAccountId, candidate) }
                    }
                    override fun onRemoteVideoTrack(track: VideoTrack) {
                        _remoteVideoTrack.value = track
                    }
                },
            )
        }
    }

    /** Accept a ringing incoming call. */
    fun acceptIncoming() {
        // This does nothing unless a call is ringing. The state becomes InCall right away, before
        // the engine has started or an answer has been sent.
        val inc = _state.value as? State.Incoming ?: return
        _state.value = State.InCall(inc.peerAccountId, inc.isVideo, System.currentTimeMillis())
        scope.launch {
            val ownId = identityRepo.bootstrap().accountId
            rtc.start(
                initiator = false,
                isVideo = inc.isVideo,
                callbacks = object : WebRtcEngine.Callbacks {
                    override fun onLocalDescription(sdp: SessionDescription) {
                        // Only answers are forwarded. If the send fails, runCatching discards the
                        // error and the state stays InCall.
                        if (sdp.type != SessionDescription.Type.ANSWER) return
                        scope.launch {
                            runCatching {
                                signaling.send(
                                    SignalingMessage.Answer(
                                        from     = ownId,
                                        to       = inc.peerAccountId,
                                        sdp      = sdp.description,
                                        callType = if (inc.isVideo) "video" else "audio",
                                    )
                                )
                            }
                        }
                    }
                    override fun onIceCandidate(candidate: IceCandidate) {
                        scope.launch { sendIce(ownId, inc.peerAccountId, candidate) }
                    }
                    override fun onRemoteVideoTrack(track: VideoTrack) {
                        _remoteVideoTrack.value = track
                    }
                },
            )
            // The remote offer is applied after start, so the callbacks are already registered
            // when the engine produces its answer.
            rtc.handleRemoteOffer(inc.pendingOfferSdp, inc.isVideo)
        }
    }

    fun hangUp() {
        // The peer is read before the reset because the Idle state no longer holds it.
        val peer = when (val s = _state.value) {
            is State.Outgoing -> s.peerAccountId
            is State.Incoming -> s.peerAccountId
            is State.InCall -> s.peerAccountId
            State.Idle -> null
        }
        _state.value = State.Idle
        _remoteVideoTrack.value = null
        rtc.stop()
        // A Hangup is sent only when a call existed; from Idle this is local cleanup alone. Send
        // errors are discarded.
        if (peer != null) {
            scope.launch {
                val ownId = identityRepo.bootstrap().accountId
                runCatching { signaling.send(SignalingMessage.Hangup(ownId, peer)) }
            }
        }
    }

    /**
     * A null sdpMid is sent as an empty string. Failures are dropped silently.
     */
    private suspend fun sendIce(ownId: String, peer: String, c: IceCandidate) {
        runCatching {
            signaling.send(
                SignalingMessage.IceCandidate(
                    from = ownId,
                    to   = peer,
                    sdpMid        = c.sdpMid ?: "",
                    sdpMLineIndex = c.sdpMLineIndex,
                    candidate     = c.sdp,
                )
            )
        }
    }

    private fun handleSignal(msg: SignalingMessage) {
        when (msg) {
            is SignalingMessage.Offer -> {
                // An Offer arriving while any call is outgoing, ringing or active is ignored, and
                // no reply is sent. Any callType other than "video" is treated as audio.
                if (_state.value is State.Idle) {
                    val isVideo = msg.callType == "video"
                    _state.value = State.Incoming(msg.from, isVideo, msg.sdp)
                    Log.i(TAG, "incoming call from=${msg.from} video=$isVideo")
                }
            }
            is SignalingMessage.Answer -> {
                // An Answer counts only while dialing and only from the dialed peer. For example,
                // if we dialed B, an Answer from C, or any Answer once InCall, is ignored.
                val s = _state.value as? State.Outgoing ?: return
                if (msg.from != s.peerAccountId) return
                rtc.handleRemoteAnswer(msg.sdp)
                _state.value = State.InCall(s.peerAccountId, s.isVideo, System.currentTimeMillis())
            }
            is SignalingMessage.IceCandidate -> {
                // When Idle, currentPeer is null, so every candidate is dropped.
                if (msg.from != currentPeer()) return
                rtc.handleRemoteIce(
                    IceCandidate(msg.sdpMid, msg.sdpMLineIndex, msg.candidate)
                )
            }
            is SignalingMessage.Hangup -> {
                // A Hangup is honoured only from the peer of the current call. From Idle, or from
                // any other account, it changes nothing.
                if (msg.from != currentPeer()) return
                _state.value = State.Idle
                _remoteVideoTrack.value = null
                rtc.stop()
            }
            is SignalingMessage.Typing,
            is SignalingMessage.Dm,
            is SignalingMessage.DmReceipt,
            is SignalingMessage.DistributionReward,
            is SignalingMessage.CoinTransfer,
            is SignalingMessage.AppUpdateAvailable,
            -> Unit  // not call-related
        }
    }

    /**
     * This returns the same peer mapping that hangUp builds inline, and null when no call exists.
     */
    private fun currentPeer(): String? = when (val s = _state.value) {
        is State.Outgoing -> s.peerAccountId
        is State.Incoming -> s.peerAccountId
        is State.InCall -> s.peerAccountId
        State.Idle -> null
    }

    companion object { private const val TAG = "CallController" }
}
