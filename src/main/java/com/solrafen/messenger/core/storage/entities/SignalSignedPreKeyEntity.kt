/*
 * Room row holding one signed prekey record as raw bytes, keyed by id.
 */
package com.solrafen.messenger.core.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_signed_prekeys")
data class SignalSignedPreKeyEntity(
    @PrimaryKey val signedPreKeyId: Int,
    val record: ByteArray
)
