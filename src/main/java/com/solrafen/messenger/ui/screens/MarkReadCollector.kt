/*
 * Marks the view model's conversation read through its facade on every emitted triple, ignoring
 * the triple's contents.
 */
package com.solrafen.messenger.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class MarkReadCollector(private val viewModel: ChatRoomViewModel) : FlowCollector<Triple<String, String, String>> {
    override suspend fun emit(v: Triple<String, String, String>) {
        viewModel.facade.markConversationRead(viewModel.conversationId)
    }
}
