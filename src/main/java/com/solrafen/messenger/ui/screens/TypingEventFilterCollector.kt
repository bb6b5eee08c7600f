package com.solrafen.messenger.ui.screens

import com.solrafen.messenger.bootstrap.MessagingFacade
import kotlinx.coroutines.flow.FlowCollector

/** Shows only typing events for this conversation's peer — not for any other open chat. */
internal class TypingEventFilterCollector(
    private val downstream: FlowCollector<MessagingFacade.TypingEvent>,
    private val viewModel: ChatRoomViewModel
) : FlowCollector<MessagingFacade.TypingEvent> {
    override suspend fun emit(event: MessagingFacade.TypingEvent) {
        // Only events whose conversation id equals conversationId pass through; all others are
        // dropped silently.
        if (event.conversationId == viewModel.conversationId) downstream.emit(event)
    }
}
