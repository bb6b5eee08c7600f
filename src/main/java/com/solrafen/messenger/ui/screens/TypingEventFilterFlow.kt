package com.solrafen.messenger.ui.screens

import com.solrafen.messenger.bootstrap.MessagingFacade
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Shows only typing events for this conversation's peer — not for any other open chat. */
internal class TypingEventFilterFlow(
    private val sourceFlow: Flow<MessagingFacade.TypingEvent>,
    private val viewModel: ChatRoomViewModel
) : Flow<MessagingFacade.TypingEvent> {
    override suspend fun collect(collector: FlowCollector<MessagingFacade.TypingEvent>) {
        // Filtering is per collection: each collector gets its own wrapper around a new collection
        // of the source.
        sourceFlow.collect(TypingEventFilterCollector(collector, viewModel))
    }
}
