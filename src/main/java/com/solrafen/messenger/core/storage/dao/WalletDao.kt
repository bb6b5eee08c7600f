package com.solrafen.messenger.core.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solrafen.messenger.core.storage.entities.WalletEntity
import kotlinx.coroutines.flow.Flow

/**
 * Wallet DAO. Balance mutations route through [adjust], whose UPDATE is
 * the floor for the ledger.
 *
 * The floor predicate ("balance + delta >= 0" can't push the balance
 * negative) is enforced at the UPDATE layer.
 *
 * `markPremine` is idempotent: the first call stamps `premineConsumedMs`
 * and a second call is a no-op.
 */
@Dao
interface WalletDao {
    /**
     * A single-row table at id 1; emits null until put inserts it.
     */
    @Query("SELECT * FROM wallet WHERE id = 1")
    fun stream(): Flow<WalletEntity?>

    @Query("SELECT * FROM wallet WHERE id = 1")
    suspend fun get(): WalletEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun put(wallet: WalletEntity)

    /**
     * Atomic increment / decrement of [balance] guarded by the
     * non-negative invariant; nothing is written when the floor would
     * have been violated. [countAsEarned] also adds [delta] to
     * lifetimeEarned.
     */
    @Query("""
        UPDATE wallet
        SET balance = balance + :delta,
            lifetimeEarned = lifetimeEarned + CASE WHEN :countAsEarned THEN :delta ELSE 0 END
        WHERE id = 1 AND balance + :delta >= 0
    """)
    /**
     * Returns nothing, so a floor refusal looks like success to the caller. Balance 10 with delta
     * -15 is left unchanged, and delta -10 gives 0. A negative delta with countAsEarned true also
     * lowers lifetimeEarned.
     */
    suspend fun adjust(delta: Long, countAsEarned: Boolean)

    /**
     * The stamp is UTC with whole-second precision times 1000; the IS NULL guard keeps the first
     * stamp.
     */
    @Query("UPDATE wallet SET premineApplied = 1, premineConsumedMs = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE id = 1 AND premineConsumedMs IS NULL")
    suspend fun markPremine()

    /**
     * Atomic vault deposit. Debits the wallet (floor-guarded) AND credits
     * vaultBalance in one SQL UPDATE. Returns the number of rows affected
     * (0 = floor would have been violated → caller refuses the operation).
     */
    @Query("""
        UPDATE wallet
        SET balance = balance - :amount,
            vaultBalance = vaultBalance + :amount
        WHERE id = 1 AND balance - :amount >= 0 AND :amount > 0
    """)
    /**
     * amount > 0 stops a zero or negative amount from moving funds the other way. Balance 100 with
     * amount 30 gives 70 and the vault gains 30, returning 1.
     */
    suspend fun depositToVault(amount: Long): Int

    /**
     * Atomic vault withdrawal. Debits vaultBalance (floor-guarded),
     * credits the wallet. Returns 0 rows affected when the vault can't
     * cover the requested amount.
     */
    @Query("""
        UPDATE wallet
        SET balance = balance + :amount,
            vaultBalance = vaultBalance - :amount
        WHERE id = 1 AND vaultBalance - :amount >= 0 AND :amount > 0
    """)
    /**
     * Vault 20 with amount 25 returns 0 and changes nothing.
     */
    suspend fun withdrawFromVault(amount: Long): Int
}
