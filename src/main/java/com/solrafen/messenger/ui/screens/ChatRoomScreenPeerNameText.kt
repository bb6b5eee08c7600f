/*
 * Shows the conversation's peer display name as one line of text stretched across the full width
 * of the row it is placed in; the instance is called like a composable.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solrafen.messenger.core.storage.entities.ConversationEntity

class ChatRoomScreenPeerNameText(private val conversation: ConversationEntity) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(conversation.peerDisplayName, modifier = Modifier.fillMaxWidth())
    }
}
