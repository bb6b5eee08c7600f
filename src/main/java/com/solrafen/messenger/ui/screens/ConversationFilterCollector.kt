package com.solrafen.messenger.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters incoming messages to only those belonging to this conversation.
 */
internal class ConversationFilterCollector(
    private val downstream: FlowCollector<Triple<String, String, String>>,
    private val viewModel: ChatRoomViewModel
) : FlowCollector<Triple<String, String, String>> {
    override suspend fun emit(event: Triple<String, String, String>) {
        // Events whose first element differs from conversationId are dropped without reaching
        // downstream.
        if (event.first == viewModel.conversationId) downstream.emit(event)
    }
}
