package com.solrafen.messenger.shared

import kotlinx.serialization.Serializable

/**
 * One-time prekey descriptor: its id and public key.
 */
@Serializable
data class OneTimePreKeyDto(
    val keyId: Int,
    val keyPub: String,
)
