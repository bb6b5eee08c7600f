/*
 * Holds one chat message, marked as outgoing or not, as a serializable value.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageDto(
    val id: String,
    val body: String,
    val timestampMs: Long,
    val isOutgoing: Boolean,
)
