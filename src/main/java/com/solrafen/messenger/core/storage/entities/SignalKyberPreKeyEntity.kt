/*
 * Room row keeping a Kyber prekey record's bytes by its id, with used false unless set.
 */
package com.solrafen.messenger.core.storage.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_kyber_prekeys")
data class SignalKyberPreKeyEntity(
    @PrimaryKey val kyberPreKeyId: Int,
    val record: ByteArray,
    val used: Boolean = false
)
