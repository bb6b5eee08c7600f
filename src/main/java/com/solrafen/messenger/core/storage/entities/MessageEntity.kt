package com.solrafen.messenger.core.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every property is val, so changes are made with copy(), and data-class equality compares all
 * fields. Type-specific fields default to null and flags to false or zero, so a plain text message
 * needs only the first seven arguments.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderAccountId: String,
    val body: String,
    val timestampMs: Long,
    val status: MessageStatus,
    val isOutgoing: Boolean,
    val type: MessageType = MessageType.TEXT,
    /** Base64-encoded attachment bytes. */
    val attachmentBase64: String? = null,
    val replyToId: String? = null,
    val replyToPreview: String? = null,
    val readByPeer: Boolean = false,
    val attachmentDurationMs: Int? = null,
    val paymentAmountMicroGene: Long? = null,
    val starred: Boolean = false,
    val locationLat: Double? = null,
    val locationLng: Double? = null,
    /** Reactions serialized as JSON. */
    val reactionsJson: String? = null,
    /** Expiry time in epoch millis; null if the message does not expire. */
    val expiresAtMs: Long? = null,
    /** For FILE type: display name. */
    val fileName: String? = null,
    /** For FILE type: MIME type. */
    val fileMimeType: String? = null,
    /** For FILE type: byte size. */
    val fileSize: Long? = null,
    /** For FILE type: GENE cost. */
    val fileCostMicroGene: Long? = null,
    /** For FILE type: transfer status. */
    val fileTransferStatus: String? = null,
    val fileViewCount: Int = 0,
    /** For POLL type: the poll question. */
    val pollQuestion: String? = null,
    /** For POLL type: JSON list of options. */
    val pollOptionsJson: String? = null,
    /** For POLL type: JSON of votes. */
    val pollVotesJson: String? = null,
    /** Translated text; null if none. */
    val translatedBody: String? = null,
)
