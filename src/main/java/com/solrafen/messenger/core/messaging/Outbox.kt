/*
 * Resends stored messages that the DAO reports as pending, and marks each one as sent only after
 * the injected send function returns without throwing.
 */
package com.solrafen.messenger.core.messaging

import com.solrafen.messenger.core.storage.dao.MessageDao
import com.solrafen.messenger.core.storage.entities.MessageStatus
import kotlinx.coroutines.delay

class Outbox(
    private val messageDao: MessageDao,
    private val send: suspend (recipientId: String, recipientPqPub: String, conversationId: String, senderId: String, plaintext: String) -> Unit,
    private val resolvePeer: suspend (peerAccountId: String) -> Pair<String, String>?,
    private val ownAccountId: String
) {
    suspend fun retryAll() {
        messageDao.pending().forEach { msg ->
            try {
                // The conversation id is what gets passed to resolvePeer. A null result skips this
                // message and leaves its status untouched, so a later retryAll call tries it
                // again.
                val peer = resolvePeer(msg.conversationId) ?: return@forEach
                send(peer.first, peer.second, msg.conversationId, ownAccountId, msg.body)
                // This line runs only when send completed, so a failed send never marks a message
                // as sent.
                messageDao.setStatus(msg.id, MessageStatus.SENT)
            } catch (_: Exception) {
                // Short pause before moving on to the next pending message
                delay(500)
            }
        }
    }
}
