/*
 * Wraps a source flow of string triples so that a collector receives only triples whose first
 * element equals the view model's conversationId.
 */
package com.solrafen.messenger.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters incoming messages to only those belonging to this conversation.
 */
internal class ConversationFilterFlow(
    private val sourceFlow: Flow<Triple<String, String, String>>,
    private val viewModel: ChatRoomViewModel
) : Flow<Triple<String, String, String>> {
    override suspend fun collect(collector: FlowCollector<Triple<String, String, String>>) {
        // The id is compared per event, not captured when collection starts.
        sourceFlow.collect(ConversationFilterCollector(collector, viewModel))
    }
}
