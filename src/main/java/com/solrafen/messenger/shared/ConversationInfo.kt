/*
 * Serializable conversation summary naming the partner; last text and timestamp default to null
 * and zero.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class ConversationInfo(
    val conversationId: String,
    val partnerName: String,
    val partnerAccountId: String,
    val lastText: String? = null,
    val lastTimestampMs: Long = 0,
)
