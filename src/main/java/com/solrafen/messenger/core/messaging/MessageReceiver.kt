package com.solrafen.messenger.core.messaging

import android.util.Base64
import android.util.Log
import com.solrafen.messenger.core.crypto.SessionEncryptor
import com.solrafen.messenger.core.identity.AccountManager
import com.solrafen.messenger.core.network.RelayClient
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.message.PreKeySignalMessage

/**
 * Inbound relay pipeline: pulls this account's envelopes, decrypts each and hands the sender and
 * plaintext to the caller, who stores it.
 *
 * The sender of a sealed-sender envelope (type 6) comes from its certificate through [unseal]; a
 * PreKeySignalMessage (type 3) names it by its identity key; a SignalMessage (type 2) is tried
 * against the hint, then the known direct peers' sessions.
 */
class MessageReceiver(
    private val encryptor: SessionEncryptor,
    private val relayClient: RelayClient,
    private val convRepo: ConversationRepository,
    private val ownRoutingToken: String,
    private val unseal: suspend (ciphertext: ByteArray, timestampMs: Long) -> Pair<String, ByteArray>,
) {
    /**
     * An envelope is acked once handled, or once it proves undecryptable, so neither comes back;
     * one that fails in [handle] stays on the relay for the next poll. One bad envelope does not
     * stop the batch.
     */
    suspend fun pollAndProcess(
        senderAccountIdHint: String?,
        handle: suspend (senderAccountId: String, plaintext: ByteArray, timestampMs: Long) -> Unit,
    ): Int {
        var processed = 0
        val envelopes = relayClient.pull(ownRoutingToken)
        for (env in envelopes) {
            val bytes = Base64.decode(env.ciphertext, Base64.NO_WRAP)
            val opened = runCatching {
                when (env.ciphertextType) {
                    MessageSender.UNIDENTIFIED_SENDER_TYPE -> unseal(bytes, env.timestampMs)
                    3 -> {
                        val peer = senderAccountIdHint
                            ?: AccountManager.deriveAccountId(PreKeySignalMessage(bytes).identityKey.serialize())
                        peer to encryptor.decryptPreKey(SignalProtocolAddress(peer, 1), bytes)
                    }
                    2 -> decryptFromKnownPeer(senderAccountIdHint, bytes)
                    else -> null
                }
            }.onFailure { Log.w(TAG, "envelope ${env.envelopeId} undecryptable: ${it.message}") }.getOrNull()
            if (opened != null) {
                val handled = runCatching { handle(opened.first, opened.second, env.timestampMs) }
                    .onFailure { Log.w(TAG, "envelope ${env.envelopeId} not stored: ${it.message}") }
                if (handled.isFailure) continue
                processed++
            }
            // Acknowledge the envelope to the relay.
            relayClient.ack(ownRoutingToken, env.envelopeId)
        }
        // Counts only envelopes that were decrypted, stored and acked.
        return processed
    }

    private suspend fun decryptFromKnownPeer(hint: String?, bytes: ByteArray): Pair<String, ByteArray> {
        val candidates = listOfNotNull(hint) + convRepo.listLocalDirectPeerIds()
        for (peer in candidates.distinct()) {
            runCatching { encryptor.decryptSignal(SignalProtocolAddress(peer, 1), bytes) }
                .onSuccess { return peer to it }
        }
        error("no session decrypts this message")
    }

    private companion object {
        const val TAG = "MessageReceiver"
    }
}
