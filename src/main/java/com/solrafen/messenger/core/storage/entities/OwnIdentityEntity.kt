package com.solrafen.messenger.core.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every row built with the default id shares key 1, so a second insert collides with the first.
 * The generated equals compares the ByteArray fields by reference, not content.
 */
@Entity(tableName = "own_identity")
data class OwnIdentityEntity(
    @PrimaryKey val id: Int = 1,       // Defaults to 1 — single own identity row
    val identityKeyPairBytes: ByteArray,
    val registrationId: Int,
    val accountId: String,
    val routingToken: String,
    val registeredOnServer: Boolean,
    val displayName: String,
    val statusMessage: String,
    val avatarColor: Int,
    val createdAtMs: Long,
    val masterTotpSecretB64: String? = null, // Base64 TOTP master secret
    val trustRootPubBytes: ByteArray? = null, // trust root public key for sealed sender
    val sealedSenderCertBytes: ByteArray? = null, // serialized sealed sender certificate
    val sealedSenderCertIssuedAtMs: Long? = null, // sealed sender certificate issuance timestamp
    val secretRoomPasswordHash: String? = null, // hash of the Secret Room password
    val regLockPinHash: String? = null, // hash of the registration lock PIN
    val statusEmoji: String? = null // optional emoji for the status
)
