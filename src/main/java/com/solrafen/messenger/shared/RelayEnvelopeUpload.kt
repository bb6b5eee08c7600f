/*
 * Carries ciphertext, its integer type and timestamp with a recipient routing token instead of an
 * envelope id.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class RelayEnvelopeUpload(
    val recipientRoutingToken: String,
    val ciphertext: String,
    val ciphertextType: Int,
    val timestampMs: Long,
)
