/*
 * Room row storing one raw identity key for each address and device pair.
 */
package com.solrafen.messenger.core.storage.entities

import androidx.room.Entity

@Entity(tableName = "signal_identities", primaryKeys = ["address","deviceId"])
data class SignalIdentityEntity(
    val address: String,
    val deviceId: Int,
    val identityKey: ByteArray
)
