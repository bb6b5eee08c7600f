package com.solrafen.messenger.bootstrap

import com.solrafen.messenger.core.storage.entities.MessageType
import com.solrafen.messenger.shared.MessagePayload

/**
 * Sends a `status_update` payload carrying the emoji to every locally known direct peer,
 * making sure a conversation exists for each one first. A failure for one peer does not stop
 * the others.
 */
internal suspend fun MessagingFacade.broadcastStatus(emoji: String) {
    val peers = convRepo.listLocalDirectPeerIds()
    for (peerId in peers) {
        // Failures here are dropped without logging so that the next peer still runs.
        runCatching {
            // take(8) passes at most the first 8 characters; shorter ids pass whole.
            val convId = convRepo.ensureConversation(peerId, peerId.take(8))
            val payload = MessagePayload(
                type = "status_update",
                body = emoji,
            )
            sendPayload(convId, payload, MessageType.TEXT)
        }
    }
}
