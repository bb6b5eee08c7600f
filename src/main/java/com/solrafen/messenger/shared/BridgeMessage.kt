/*
 * Defines every message type sent across the bridge as one sealed hierarchy, so
 * kotlinx.serialization can encode and decode any subtype through the BridgeMessage base type. The
 * subtypes fall into pairing and keep-alive, conversation messaging and sync, coin transfer
 * requests and results, wallet state, and a generic acknowledgement. Results point back to their
 * request through a shared requestId string.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Typed messages exchanged over the bridge. Each subtype is serialized
 * polymorphically under the name given by its [SerialName].
 */
@Serializable
sealed class BridgeMessage {

    // ── Auth ──────────────────────────────────────────────────────────────────

    @Serializable @SerialName("pairing_request")
    data class PairingRequest(val accountId: String, val secret: String) : BridgeMessage()

    /**
     * Because error defaults to null, a decoded response may leave the field out entirely.
     */
    @Serializable @SerialName("pairing_response")
    data class PairingResponse(val success: Boolean, val error: String? = null) : BridgeMessage()

    /**
     * Ping and Pong are data objects with no fields, so only their serial name identifies them in
     * the payload.
     */
    @Serializable @SerialName("ping") data object Ping : BridgeMessage()
    @Serializable @SerialName("pong") data object Pong : BridgeMessage()

    // ── Messaging ─────────────────────────────────────────────────────────────

    @Serializable @SerialName("outgoing_msg")
    data class OutgoingMsg(
        val conversationId: String,
        val partnerAccountId: String,
        val text: String,
    ) : BridgeMessage()

    /**
     * timestampMs is a Long, which holds epoch-millisecond values far beyond the Int range.
     */
    @Serializable @SerialName("incoming_msg")
    data class IncomingMsg(
        val conversationId: String,
        val senderId: String,
        val text: String,
        val timestampMs: Long,
    ) : BridgeMessage()

    /**
     * The whole conversation list arrives in a single message as one list.
     */
    @Serializable @SerialName("conversation_list_sync")
    data class ConversationListSync(
        val conversations: List<ConversationInfo>,
    ) : BridgeMessage()

    /**
     * All listed messages belong to the one conversationId given here.
     */
    @Serializable @SerialName("conversation_detail")
    data class ConversationDetail(
        val conversationId: String,
        val messages: List<ChatMessageDto>,
    ) : BridgeMessage()

    // ── Coin transfers ────────────────────────────────────────────────────────

    @Serializable @SerialName("send_coin_request")
    data class SendCoinRequest(
        val toAccountId: String,
        val amountMicroGene: Long,
        val requestId: String,
    ) : BridgeMessage()

    /**
     * requestId repeats the value from SendCoinRequest, which lets a result be matched to the
     * request that caused it.
     */
    @Serializable @SerialName("send_coin_result")
    data class SendCoinResult(
        val requestId: String,
        val success: Boolean,
        val error: String? = null,
    ) : BridgeMessage()

    /**
     * Only vaultBalanceMicroGene has a default, 0L, so payloads may omit it, while the other
     * balances and recentEvents are required.
     */
    @Serializable @SerialName("wallet_state")
    data class WalletState(
        val balanceMicroGene: Long,
        val vaultBalanceMicroGene: Long = 0L,
        val totalEarnedMicroGene: Long,
        val recentEvents: List<UsageEventDto>,
    ) : BridgeMessage()

    // ── Ack ───────────────────────────────────────────────────────────────────

    @Serializable @SerialName("ack")
    data class Ack(val success: Boolean, val error: String? = null) : BridgeMessage()
}
