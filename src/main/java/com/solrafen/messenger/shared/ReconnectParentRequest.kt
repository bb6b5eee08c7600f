/*
 * Serializable request body carrying an accountId and an inviteSentence, both plain strings.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class ReconnectParentRequest(
    val accountId: String,
    val inviteSentence: String,
)
