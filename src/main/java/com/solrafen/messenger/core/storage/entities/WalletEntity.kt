/*
 * Room row for wallet balances in micro-gene units, plus join time and premine state.
 */
package com.solrafen.messenger.core.storage.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 1, so rows built without one share a key; premineConsumedMs starts null.
 */
@Entity(tableName = "wallet")
data class WalletEntity(
    @PrimaryKey val id: Int = 1,
    @ColumnInfo(name = "balance") val balanceMicroGene: Long,
    @ColumnInfo(name = "vaultBalance") val vaultBalanceMicroGene: Long = 0,
    @ColumnInfo(name = "lifetimeEarned") val totalEarnedMicroGene: Long,
    val joinedAtMs: Long,
    val premineApplied: Boolean,
    val premineConsumedMs: Long? = null
)
