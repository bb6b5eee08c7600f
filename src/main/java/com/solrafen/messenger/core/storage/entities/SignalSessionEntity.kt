/*
 * Room row holding one session record's bytes for each address and device pair.
 */
package com.solrafen.messenger.core.storage.entities

import androidx.room.Entity

@Entity(tableName = "signal_sessions", primaryKeys = ["address","deviceId"])
data class SignalSessionEntity(
    val address: String,
    val deviceId: Int,
    val record: ByteArray
)
