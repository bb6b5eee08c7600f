/*
 * Room row keeping one prekey record's bytes under its unique prekey id.
 */
package com.solrafen.messenger.core.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_prekeys")
data class SignalPreKeyEntity(
    @PrimaryKey val preKeyId: Int,
    val record: ByteArray
)
