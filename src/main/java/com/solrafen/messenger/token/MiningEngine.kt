package com.solrafen.messenger.token

import android.util.Log
import com.solrafen.messenger.core.storage.dao.UsageEventDao
import com.solrafen.messenger.core.storage.dao.WalletDao
import com.solrafen.messenger.core.storage.entities.UsageEventEntity
import com.solrafen.messenger.core.storage.entities.WalletEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.pow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local Gene accounting: mints activity rewards, charges and credits
 * payments, and moves Gene between the spendable balance and the vault.
 * Every wallet mutation runs under a single mutex and is recorded as a
 * usage event.
 */

@Singleton
class MiningEngine @Inject constructor(
    private val wallet: WalletDao,
    private val usage: UsageEventDao
) {
    /**
     * Each method reads, checks and writes under this lock so the steps cannot interleave. Mutex
     * is not reentrant, so a locked method must not call another locked method.
     */
    private val mutex = Mutex()

    /** Live balance stream for UI. */
    val balanceFlow: Flow<Long> = wallet.stream().map { it?.balanceMicroGene ?: 0L }

    /** Live vault balance stream. */
    val vaultBalanceFlow: Flow<Long> = wallet.stream().map { it?.vaultBalanceMicroGene ?: 0L }

    /** Pre-mine allocation; currently a no-op. */
    suspend fun applyPremineIfMaster() {
    }

    /** New-user welcome bonus of 10 Gene, applied once per wallet
     * (guarded by the wallet's premine flag).
     */
    suspend fun applyWelcomeBonusIfFirstTime() {
        mutex.withLock {
            val w = wallet.get() ?: return
            // The flag is set in the same locked section, so concurrent calls apply the bonus
            // once.
            if (w.premineApplied) return
            wallet.adjust(WELCOME_BONUS_MICRO_GENE, countAsEarned = false)
            wallet.markPremine()
            usage.insert(UsageEventEntity(
                type = "welcome_bonus", timestampMs = System.currentTimeMillis(),
                mintedMicroGene = WELCOME_BONUS_MICRO_GENE))
            Log.i(TAG, "welcome bonus applied: $WELCOME_BONUS_MICRO_GENE micro-Gene (10 Gene)")
        }
    }

    /** Reward for sending a message (any kind). */
    suspend fun rewardForSend(messageType: String, textLength: Int = 0) {
        // One unit per started 100 characters: 0–99 characters give 1, and 250 give 3.
        val units = (textLength / 100L) + 1L
        mint("send_$messageType", baseAmount = units)
    }

    /** Reward for receiving a message. */
    suspend fun rewardForReceive() {
        mint("recv", baseAmount = 1L)
    }

    /** Common minting path applying the wallet-age diminishing multiplier. */
    private suspend fun mint(eventKind: String, baseAmount: Long) {
        mutex.withLock {
            val w = wallet.get() ?: return
            val ageDays = (System.currentTimeMillis() - w.joinedAtMs).toDouble() / 86_400_000L
            val years = ageDays / 365.0
            // The multiplier halves with each year of wallet age and never drops below 0.05: 1
            // year gives 0.5, 2 years 0.25, and the floor is reached after about 4.3 years. A
            // clock set before joinedAtMs gives negative years and a multiplier above 1.
            val mult = 2.0.pow(-years).coerceAtLeast(0.05)
            // Rounding up means any positive base earns at least 1 micro-Gene, even at the 0.05
            // floor: ceil(1 × 0.05) = 1.
            val earned = kotlin.math.ceil(baseAmount.toDouble() * mult).toLong()
            if (earned > 0) {
                wallet.adjust(earned, countAsEarned = true)
                usage.insert(UsageEventEntity(
                    type = eventKind, timestampMs = System.currentTimeMillis(),
                    mintedMicroGene = earned))
            }
        }
    }

    /** Try to charge a fee. Returns false if balance insufficient (caller
     *  should treat the operation as failed). The `type` tag is recorded
     *  as the usage event kind; defaults to "send_payment". */
    suspend fun debit(amountMicroGene: Long, type: String = "send_payment"): Boolean {
        mutex.withLock {
            val w = wallet.get() ?: return false
            // An amount equal to the balance succeeds and leaves zero.
            if (w.balanceMicroGene < amountMicroGene) return false
            wallet.adjust(-amountMicroGene, countAsEarned = false)
            usage.insert(UsageEventEntity(
                type = type, timestampMs = System.currentTimeMillis(),
                mintedMicroGene = -amountMicroGene))
            return true
        }
    }

    /** Credit incoming Gene. */
    suspend fun credit(amountMicroGene: Long) {
        mutex.withLock {
            wallet.adjust(amountMicroGene, countAsEarned = false)
            usage.insert(UsageEventEntity(
                type = "recv_payment", timestampMs = System.currentTimeMillis(),
                mintedMicroGene = amountMicroGene))
        }
    }

    /**
     * Move [amountMicroGene] Gene from the spendable balance INTO the
     * persistent vault. Returns false if the vault update changed nothing.
     */
    suspend fun depositToVault(amountMicroGene: Long): Boolean {
        mutex.withLock {
            // A changed row count is the only success signal; a usage event is written only then.
            val ok = wallet.depositToVault(amountMicroGene) > 0
            if (ok) {
                usage.insert(UsageEventEntity(
                    type = "vault_deposit",
                    timestampMs = System.currentTimeMillis(),
                    mintedMicroGene = -amountMicroGene
                ))
            }
            return ok
        }
    }

    /**
     * Move [amountMicroGene] Gene OUT of the persistent vault into the
     * spendable balance. Returns false if the vault update changed nothing.
     */
    suspend fun withdrawFromVault(amountMicroGene: Long): Boolean {
        mutex.withLock {
            val ok = wallet.withdrawFromVault(amountMicroGene) > 0
            if (ok) {
                usage.insert(UsageEventEntity(
                    type = "vault_withdraw",
                    timestampMs = System.currentTimeMillis(),
                    mintedMicroGene = amountMicroGene
                ))
            }
            return ok
        }
    }

    companion object {
        private const val TAG = "MiningEngine"
        private const val PREMINE_MICRO_GENE = 1_000_000L * 100_000_000L
        private const val WELCOME_BONUS_MICRO_GENE = 10_000_000L // 10 Gene
    }

    /** First-launch wallet creation. */
    suspend fun ensureWallet() {
        mutex.withLock {
            // Checking and creating under the lock keeps concurrent first launches from writing
            // two wallets.
            if (wallet.get() == null) {
                wallet.put(WalletEntity(1, 0L, 0L, 0L, System.currentTimeMillis(), false))
                Log.i(TAG, "wallet created")
            }
        }
    }
}
