/*
 * Drives voice and video calls end to end under Robolectric. A registered pair is built,
 * MainActivity is opened on the peer's conversation with the chat room and the call overlay as its
 * content, and a separate CallController stands for the peer. The activity's side is driven by
 * clicking labels, the peer's side by calling its controller directly, and both states are polled
 * with eventually. Permissions are granted on the application before setUp where a call is
 * expected, while the refused-microphone test grants none and answers the activity's request
 * itself.
 */
package com.solrafen.messenger.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.lifecycle.ViewModelProvider
import com.solrafen.messenger.MainActivity
import com.solrafen.messenger.OtherInstall
import com.solrafen.messenger.Pair2
import com.solrafen.messenger.StandIn
import com.solrafen.messenger.Ui
import com.solrafen.messenger.eventually
import com.solrafen.messenger.ui.screens.CallOverlay
import com.solrafen.messenger.ui.screens.CallViewModel
import com.solrafen.messenger.ui.screens.ChatRoomScreen
import com.solrafen.messenger.ui.theme.MessengerTheme
import android.content.Intent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    companion object {
        /**
         * Reads StandIn.url once before any test runs; the value is discarded, so only what that
         * first read brings about matters here.
         */
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    /**
     * Set by setUp; tests later read it for the CallViewModel and the shadow's last permission
     * request, so setUp must run first.
     */
    private lateinit var activity: MainActivity

    /** The chat with the peer and the call overlay, as MainActivity shows them, and the peer's controller. */
    private suspend fun setUp(name: String): Triple<Pair2, Ui, CallController> {
        // Both sides must report signaling connected before any call starts, so no offer goes out
        // before a socket is up.
        val p = Pair2(name).register()
        eventually("both connected") { p.a.isSignalingConnected().first() && p.b.isSignalingConnected().first() }
        // The peer's controller is built from p.bob's signaling and identity repository, outside
        // the activity, so the callee's state can be read and driven directly.
        val peer = CallController(p.bob.signaling, p.bob.identityRepo, WebRtcEngine(p.bob))
        // The conversationId extra opens the activity on p.bId, so the call buttons target that
        // account.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("conversationId", p.bId)).setup().get()
        // Answer the notification permission MainActivity asks at start, so the next request is the call's.
        shadowOf(activity).lastRequestedPermission?.let {
            // Skipped when no request was made; denying is enough to clear it.
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // Replaces the content with only the chat room and the overlay stacked in a Box; the
        // lambdas are no-op callbacks.
        activity.setContent { MessengerTheme { Box { ChatRoomScreen(p.bId, {}, { _, _ -> }); CallOverlay() } } }
        return Triple(p, Ui(activity), peer)
    }

    @Test
    fun videoCallRingsThePeerConnectsBothWaysAndHangsUpOnBoth() = runBlocking<Unit> {
        // Granted on the application before the activity exists, so pressing the video-call button
        // needs no permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val (p, ui, peer) = setUp("caller")
        ui.click("영상통화")
        // The cast yields null until the peer is Incoming, and the value returned is then used as
        // that Incoming state.
        val incoming = eventually("peer rings") { peer.state.value as? CallController.State.Incoming }
        // Comparing pairs checks in one assertion that the caller is p.aId and that the call is
        // video.
        assertEquals(p.aId to true, incoming.peerAccountId to incoming.isVideo)
        ui.waitFor("영상통화 거는 중...")
        // Accepting on the peer is what lets the caller move to InCall.
        peer.acceptIncoming()
        // The activity's own controller comes from its CallViewModel, the one the overlay buttons
        // act on.
        val own = ViewModelProvider(activity)[CallViewModel::class.java].controller
        eventually("caller connected") { own.state.value is CallController.State.InCall }
        ui.waitFor("영상통화 통화 중")
        // Both sides got the other's candidates: each reports the remote video track.
        eventually("ICE both ways") { own.remoteVideoTrack.value != null && peer.remoteVideoTrack.value != null }
        // Hanging up from the caller's overlay must also bring the peer back to Idle.
        ui.click("종료")
        eventually("peer hung up") { peer.state.value == CallController.State.Idle }
        // No polling here: by the time the peer is Idle, the caller's state must already be Idle.
        assertEquals(CallController.State.Idle, own.state.value)
    }

    @Test
    fun incomingCallIsAnsweredWithTheAcceptButton() = runBlocking<Unit> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (p, ui, peer) = setUp("callee")
        // Here the peer calls, with isVideo = false, so the overlay shows the voice-call incoming
        // label.
        peer.startCall(p.aId, isVideo = false)
        ui.waitFor("음성통화 수신 중")
        // Accepting on the activity's side; success is seen as the peer, now the caller, reaching
        // InCall.
        ui.click("받기")
        eventually<Any>("answered") { peer.state.value is CallController.State.InCall }
    }

    @Test
    fun refusedMicrophoneStartsNoCall() = runBlocking<Unit> {
        // No permission is granted, so pressing the voice-call button leaves a request on the
        // shadow.
        val (_, ui, peer) = setUp("refused")
        ui.click("음성통화")
        val request = shadowOf(activity).lastRequestedPermission
        // The request is answered with a denial using the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ui.idle()
        // A fixed wait, since nothing signals that no call started; both controllers must still be
        // Idle after it.
        delay(1_000)
        assertEquals(CallController.State.Idle, ViewModelProvider(activity)[CallViewModel::class.java].controller.state.value)
        assertEquals(CallController.State.Idle, peer.state.value)
    }

    @Test
    fun offerThatCannotBeSentEndsTheCall() = runBlocking<Unit> {
        // Nothing here registers or connects this install, so the offer to "someone" cannot be
        // sent and the controller must fall back to Idle.
        val offline = OtherInstall("offline-caller")
        val calls = CallController(offline.signaling, offline.identityRepo, WebRtcEngine(offline))
        calls.startCall("someone", isVideo = false)
        eventually<Any>("call ended") { calls.state.value == CallController.State.Idle }
    }
}
