/*
 * Draws a full-screen call overlay from the controller's state flow: nothing while Idle, otherwise
 * the peer, the call kind and a status line, plus buttons. Accepting an incoming call goes through
 * a permission request whose result either accepts or hangs up. While InCall, a ticking effect
 * counts whole seconds from the call's start time. For a connected video call with a remote track,
 * a WebRTC renderer fills the screen behind the text.
 */
package com.solrafen.messenger.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.solrafen.messenger.call.CallController
import com.solrafen.messenger.ui.common.Avatar
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer

/** The permissions a call needs. */
fun callPermissions(isVideo: Boolean): Array<String> =
    if (isVideo) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)

/** 통화 상태를 표시하는 floating overlay. 전화 거는 중 / 받는 중 / 통화 중 / 종료 처리 */
@Composable
fun CallOverlay(model: CallViewModel = hiltViewModel()) {
    // Collecting as state recomposes the overlay on each new controller state, so the Idle check
    // below removes the overlay as soon as the call ends.
    val state = model.controller.state.collectAsState().value
    // 통화 상태면 overlay 띄우기
    if (state is CallController.State.Idle) return

    // Peer and video flag come from the three active states; any other non-Idle state draws
    // nothing.
    val (peer, isVideo) = when (state) {
        is CallController.State.Outgoing -> state.peerAccountId to state.isVideo
        is CallController.State.Incoming -> state.peerAccountId to state.isVideo
        is CallController.State.InCall -> state.peerAccountId to state.isVideo
        else -> return
    }
    val kind = if (isVideo) "영상통화" else "음성통화"
    // Accepting needs the microphone (and the camera for video); a refusal (or a request the
    // system dropped, which answers with nothing) declines the call.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.isNotEmpty() && granted.values.all { it }) model.controller.acceptIncoming() else model.controller.hangUp()
    }
    val statusText = when (state) {
        is CallController.State.Outgoing -> "$kind 거는 중..."
        is CallController.State.Incoming -> "$kind 수신 중"
        is CallController.State.InCall -> "$kind 통화 중"
        else -> ""
    }

    // 통화 시간 표시
    var elapsed by remember { mutableStateOf(0L) }
    // Keyed on state, so each state change cancels the running ticker and starts a new one; any
    // state other than InCall resets the counter to zero and stops.
    LaunchedEffect(state) {
        val started = (state as? CallController.State.InCall)?.startedAtMs ?: run {
            elapsed = 0; return@LaunchedEffect
        }
        // Loops until the effect is cancelled by a state change or by the overlay leaving
        // composition.
        while (true) {
            // Integer division gives whole seconds, e.g. a start 125,400 ms ago yields 125.
            elapsed = (System.currentTimeMillis() - started) / 1000
            delay(1000)
        }
    }
    val remoteVideoTrack = model.controller.remoteVideoTrack.collectAsState().value

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.92f)),
        contentAlignment = Alignment.Center,
    ) {
        // 영상통화 + 연결됨 + remote track 있으면 전체 화면에 영상 attach
        if (isVideo && state is CallController.State.InCall && remoteVideoTrack != null) {
            // The factory runs when the view is created, so the remote track is attached to the
            // renderer at that point.
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).also {
                        model.rtc.attachRemoteVideoSink(it, remoteVideoTrack)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Declared after the video inside the Box, so the text and buttons are drawn on top of it.
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 영상통화가 아니거나 remote track 이 없으면 아바타 표시
            if (!isVideo || remoteVideoTrack == null) {
                Avatar(peer, peer.take(2), 96.dp)
                Spacer(Modifier.height(16.dp))
            }
            // The peer id is cut to 12 characters, and the dots are added even when it is shorter.
            Text(peer.take(12) + "...", color = Color.White,
                style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Text(statusText, color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyLarge)
            if (state is CallController.State.InCall) {
                Spacer(Modifier.height(4.dp))
                // Minutes are not wrapped into hours, e.g. 3725 seconds shows as 62:05.
                Text(
                    "%02d:%02d".format(elapsed / 60, elapsed % 60),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.height(48.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The accept button only exists while ringing in. It asks for the microphone, plus
                // the camera for video, before the controller is told anything.
                if (state is CallController.State.Incoming) {
                    Button(
                        onClick = { permissions.launch(callPermissions(isVideo)) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E)),
                    ) { Text("받기") }
                }
                // The red button is always present and always hangs up; only its label changes,
                // reading reject while ringing and end otherwise.
                Button(
                    onClick = { model.controller.hangUp() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626)),
                ) {
                    Text(if (state is CallController.State.Incoming) "거절" else "종료")
                }
            }
        }
    }
}
