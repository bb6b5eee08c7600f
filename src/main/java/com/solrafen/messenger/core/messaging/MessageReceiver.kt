package com.solrafen.messenger.core.messaging

import android.util.Base64
import com.solrafen.messenger.core.crypto.SessionEncryptor
import com.solrafen.messenger.core.network.RelayClient
import com.solrafen.messenger.core.storage.dao.ConversationDao
import com.solrafen.messenger.core.storage.dao.MessageDao
import com.solrafen.messenger.core.storage.entities.ConversationEntity
import com.solrafen.messenger.core.storage.entities.MessageEntity
import com.solrafen.messenger.core.storage.entities.MessageStatus
import com.solrafen.messenger.shared.RelayEnvelope
import java.util.UUID
import org.signal.libsignal.protocol.SignalProtocolAddress

class MessageReceiver(
    private val encryptor: SessionEncryptor,
    private val relayClient: RelayClient,
    private val messageDao: MessageDao,
    private val conversationDao: ConversationDao,
    private val ownRoutingToken: String
) {
    suspend fun pollAndProcess(senderAccountIdHint: String?): Int {
        var processed = 0
        val envelopes = relayClient.pull(ownRoutingToken)
        for (env in envelopes) {
            val bytes = Base64.decode(env.ciphertext, Base64.NO_WRAP)
            // Every envelope in this batch is attributed to the same hint, with device id 1.
            val peer = senderAccountIdHint ?: continue
            val sender = SignalProtocolAddress(peer, 1)
            val plaintext = when (env.ciphertextType) {
                2 -> encryptor.decryptSignal(sender, bytes)
                3 -> encryptor.decryptPreKey(sender, bytes)
                else -> continue
            }
            val text = String(plaintext, Charsets.UTF_8)
            if (conversationDao.byId(peer) == null) {
                conversationDao.upsert(ConversationEntity(peer, peer, peer, null, "", env.timestampMs, 1, env.timestampMs, lastMessagePreview = text.take(80)))
            } else {
                conversationDao.updatePreview(peer, text.take(80), env.timestampMs, 1)
            }
            messageDao.upsert(MessageEntity(UUID.randomUUID().toString(), peer, peer, text, env.timestampMs, MessageStatus.RECEIVED, false))
            // Acknowledge the envelope to the relay.
            relayClient.ack(ownRoutingToken, env.envelopeId)
            processed++
        }
        // Counts only envelopes that were decrypted, stored and acked.
        return processed
    }
}
