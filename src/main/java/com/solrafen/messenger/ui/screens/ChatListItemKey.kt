/*
 * Turns a per-conversation key lambda into an index lookup over items; an out-of-range index
 * throws.
 */
package com.solrafen.messenger.ui.screens

import com.solrafen.messenger.core.storage.entities.ConversationEntity

private data class ChatListItemKey(
    private val key: (ConversationEntity) -> Any,
    private val items: List<ConversationEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
