/*
 * Draws the record button's icon, choosing its glyph, label and color from one recording flag.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

// 녹음 중 여부에 따라 마이크 아이콘, 설명, 색을 바꾼다.
internal class MicToggleIcon(private val isRecording: State<Boolean>) {
    /**
     * Reading isRecording.value here subscribes the icon, so it redraws when recording starts or
     * stops.
     */
    @Composable
    operator fun invoke() {
        val imageVector = if (isRecording.value) Icons.Filled.MicOff else Icons.Filled.Mic
        val str = if (isRecording.value) "녹음 종료/송신" else "음성 메시지"
        // While recording, the error color marks that a tap ends and sends; otherwise no tint is
        // applied.
        val tint = if (isRecording.value) MaterialTheme.colorScheme.error else Color.Unspecified
        Icon(imageVector, str, tint = tint)
    }
}
