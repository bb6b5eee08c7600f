/*
 * Click callback that opens a conversation, or first asks for its room password when one is set.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.runtime.MutableState
import com.solrafen.messenger.core.storage.entities.ConversationEntity

internal data class ConversationOpenHandler(
    private val conv: ConversationEntity,
    private val onOpenConversation: (String) -> Unit,
    private val chatRoomPasswordPrompt: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null passwordHash stores the id in chatRoomPasswordPrompt instead of opening the
        // conversation.
        if (conv.passwordHash != null) {
            chatRoomPasswordPrompt.value = conv.id
        } else {
            onOpenConversation(conv.id)
        }
    }
}
