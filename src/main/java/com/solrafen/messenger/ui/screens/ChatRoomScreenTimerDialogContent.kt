/*
 * Builds the body of the disappearing-message timer dialog as a note followed by one button per
 * timer choice. A click passes that choice's seconds, or null, to setDisappearTimer and then hides
 * the dialog through the shared timerDialogShown flag. Each button's label gets a check when it
 * matches the conversation's current timer.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrafen.messenger.core.storage.entities.ConversationEntity

class ChatRoomScreenTimerDialogContent(private val viewModel: ChatRoomViewModel, private val timerDialogShown: MutableState<Boolean>, private val conversationState: State<ConversationEntity?>) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("새 메시지가 N초 후 양쪽에서 자동 삭제됩니다.")
            Spacer(Modifier.height(8.dp))
            // Timer options in seconds; null turns the timer off
            val timerOpts = listOf(null to "끔", 30 to "30초", 60 to "1분", 300 to "5분", 3600 to "1시간", 86400 to "24시간")
            // Each pair gives the value sent to the view model and its label, and the list order
            // is the button order.
            for ((seconds, label) in timerOpts) {
                TextButton(onClick = {
                    viewModel.setDisappearTimer(seconds)
                    timerDialogShown.value = false
                }) {
                    // If the conversation is still null, the left side is null, so the off option
                    // (seconds null) gets the check.
                    val conversation = conversationState.value
                    // Mark the currently active timer option
                    Text(label + if (conversation?.disappearTimerSec == seconds) "  ✓" else "")
                }
            }
        }
    }
}
