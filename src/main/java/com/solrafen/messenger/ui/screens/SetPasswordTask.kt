package com.solrafen.messenger.ui.screens

import com.solrafen.messenger.ui.common.HashUtils

internal class SetPasswordTask(private val password: String?, private val viewModel: ChatRoomViewModel) {
    suspend fun run() {
        // A null or blank password is stored as null; otherwise only its salted hash is stored.
        val hash = password?.takeIf { it.isNotBlank() }?.let { HashUtils.hashPassword(it) }
        viewModel.repo.setConversationPassword(viewModel.conversationId, hash)
        // Reloaded after saving, so observers see the conversation as stored, including its new
        // password state.
        viewModel._conversation.value = viewModel.repo.conversation(viewModel.conversationId)
    }
}
