/*
 * Picks the mute menu label for the conversation matching menuTarget.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.solrafen.messenger.core.storage.entities.ConversationEntity

@Composable
public fun MuteToggleLabel(conversations: State<List<ConversationEntity>>, menuTarget: String) {
  val conv = conversations.value.firstOrNull { it.id == menuTarget }
  // Muted shows the enable-notifications text; an unmuted conversation or no match shows the
  // disable text.
  Text(if (conv != null && conv.muted) "알림 켜기" else "알림 끄기")
}
