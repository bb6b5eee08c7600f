/*
 * Click callback that marks a conversation as the target of the context menu by storing its id in
 * menuFor.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.runtime.MutableState
import com.solrafen.messenger.core.storage.entities.ConversationEntity

internal data class ConversationMenuOpener(
    private val conv: ConversationEntity,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = conv.id
    }
}
