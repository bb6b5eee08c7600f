/*
 * Records usage events and answers counts and sums over them since a timestamp, with each query
 * filtering on the action text.
 */
package com.solrafen.messenger.core.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.solrafen.messenger.core.storage.entities.UsageEventEntity
import kotlinx.coroutines.flow.Flow

/**
 * On-device usage-event ledger.
 */
@Dao
interface UsageEventDao {
    @Insert
    suspend fun insert(event: UsageEventEntity)

    /**
     * Returns the newest events first, 50 when no limit is passed; the Flow re-emits on each
     * insert.
     */
    @Query("SELECT * FROM usage_events ORDER BY ts DESC LIMIT :limit")
    fun streamRecent(limit: Int = 50): Flow<List<UsageEventEntity>>

    /** Count of credit-earn events at/after a timestamp. */
    @Query("SELECT COUNT(*) FROM usage_events WHERE ts >= :sinceMs AND action IN ('ACTION_READING','ACTION_MINING','ACTION_GAMES','ACTION_BORROW','ACTION_LOAN_SETTLE','ACTION_RPS_WIN','GAME_LOSS','SLOT_WIN','HIGH_LOW_WIN','BET_PAYOUT','BET_REFUND')")
    suspend fun countSince(sinceMs: Long): Int

    /**
     * Sums delta over the same action list countSince uses and counts other rows as 0. COALESCE
     * turns the no-row case into 0. For example, ACTION_MINING at +5 and SLOT_WIN at +3, plus one
     * unlisted action at +2, gives 8.
     */
    @Query("""
        SELECT COALESCE(SUM(
            CASE WHEN action IN (
                'ACTION_READING','ACTION_MINING',
                'ACTION_GAMES','ACTION_BORROW','ACTION_LOAN_SETTLE','ACTION_RPS_WIN',
                'GAME_LOSS','SLOT_WIN','HIGH_LOW_WIN','BET_PAYOUT','BET_REFUND'
            ) THEN delta ELSE 0 END
        ), 0)
        FROM usage_events WHERE ts >= :sinceMs
    """)
    suspend fun mintedSince(sinceMs: Long): Long

    /**
     * Count of award events since a timestamp, including game and bet
     * outcomes whether won, lost or drawn.
     */
    @Query("""
        SELECT COUNT(*) FROM usage_events WHERE ts >= :sinceMs AND (
            action IN ('ACTION_READING','ACTION_MINING','ACTION_GAMES',
                        'ACTION_BORROW','ACTION_LOAN_SETTLE','SLOT_WIN','HIGH_LOW_WIN')
            OR action IN ('GAME_WIN_FARM','ACTION_RPS_WIN')
            OR (action LIKE 'GAME_%' AND action != 'GAME_LOSS')
            OR (action LIKE 'GAMEROOM_%' AND action != 'GAMEROOM_LOSS')
            OR action LIKE 'BET_%'
        )
    """)
    /**
     * A row matching several clauses is still counted once.
     */
    suspend fun countGamesSince(sinceMs: Long): Int

    /**
     * ACTION_RPS_WIN is also in the countSince and countGamesSince sets, so those counts include
     * every row counted here.
     */
    @Query("SELECT COUNT(*) FROM usage_events WHERE ts >= :sinceMs AND action = 'ACTION_RPS_WIN'")
    suspend fun countRpsSince(sinceMs: Long): Int
}
