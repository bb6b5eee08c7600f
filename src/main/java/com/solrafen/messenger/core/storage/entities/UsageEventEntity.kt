/*
 * Room row for one usage event: action, timestamp and minted micro-gene amount.
 */
package com.solrafen.messenger.core.storage.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Properties map to shorter column names; an id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "usage_events")
data class UsageEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "action") val type: String,
    @ColumnInfo(name = "ts") val timestampMs: Long,
    @ColumnInfo(name = "delta") val mintedMicroGene: Long
)
