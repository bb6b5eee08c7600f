/*
 * Turns a per-conversation content-type lambda into an index-based one; an index outside items
 * throws.
 */
package com.solrafen.messenger.ui.screens

import com.solrafen.messenger.core.storage.entities.ConversationEntity

private data class ChatListItemContentType(
    private val contentType: (ConversationEntity) -> Any?,
    private val items: List<ConversationEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
