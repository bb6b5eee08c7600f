package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * Content of a chat message. Every field has a default, so any of them may be left out
 * when serialized.
 */
@Serializable
data class MessagePayload(
    val type: String = "text",
    val body: String = "",
    val attachmentB64: String? = null,
    val attachmentDurationMs: Int? = null,
    val replyToId: String? = null,
    val replyToPreview: String? = null,
    val messageId: String? = null,
    val receiptForMessageId: String? = null,
    val amountMicroGene: Long? = null,
    val paymentMemo: String? = null,
    val groupId: String? = null,
    val groupName: String? = null,
    val senderDisplayName: String? = null,
    val senderAccountId: String? = null,
    val locationLat: Double? = null,
    val locationLng: Double? = null,
    val reactionForMessageId: String? = null,
    val reactionEmoji: String? = null,
    val editForMessageId: String? = null,
    val disappearAfterSec: Int? = null,
    // File attachment metadata.
    val fileName: String? = null,
    val fileMimeType: String? = null,
    val deleteForMessageId: String? = null,
    val pinForMessageId: String? = null,   // id of the pinned message
    val pinPreview: String? = null,        // preview of the pinned message body
    val fileSize: Long? = null,
    val fileCostMicroGene: Long? = null,
    val fileStatus: String? = null,
    // Poll and poll vote fields.
    val pollQuestion: String? = null,
    val pollOptions: List<String>? = null,
    val pollVoteForId: String? = null,
    val pollVoteOptionIndex: Int? = null,
    // Marks a channel message.
    val isChannel: Boolean = false,
    val statusEmoji: String? = null,
)
