/*
 * Copies peer typing events into the view model's _peerTyping state, with a timer that resets it
 * to false once typing events stop arriving.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.viewModelScope
import com.solrafen.messenger.bootstrap.MessagingFacade
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TypingEventCollector(private val viewModel: ChatRoomViewModel) : FlowCollector<MessagingFacade.TypingEvent> {
    override suspend fun emit(event: MessagingFacade.TypingEvent) {
        viewModel._peerTyping.value = event.typing
        // Cancelling the previous timer means each new typing event restarts the five-second
        // window, and a stop event cancels any pending clear.
        viewModel.stopTypingTimer?.cancel()
        if (event.typing) {
            // Clear the typing indicator after 5 seconds unless another typing event arrives.
            viewModel.stopTypingTimer = viewModel.viewModelScope.launch {
                delay(5000L)
                viewModel._peerTyping.value = false
            }
        }
    }
}
