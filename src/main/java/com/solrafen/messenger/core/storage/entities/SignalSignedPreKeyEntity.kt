package com.solrafen.messenger.core.storage.entities

/**
 * Generated equals and hashCode compare record by array reference, not contents.
 */
data class SignalSignedPreKeyEntity(
    val signedPreKeyId: Int,
    val record: ByteArray
)
