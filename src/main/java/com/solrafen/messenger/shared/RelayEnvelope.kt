/*
 * Holds an envelope id, string ciphertext, integer ciphertext type and timestamp, serializable
 * with kotlinx.serialization.
 */
package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

@Serializable
data class RelayEnvelope(
    val envelopeId: String,
    val ciphertext: String,
    val ciphertextType: Int,
    val timestampMs: Long,
)
