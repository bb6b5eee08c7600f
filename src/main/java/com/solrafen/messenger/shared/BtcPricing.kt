package com.solrafen.messenger.shared

/**
 * Slot pricing in satoshis, based on the number of slots already earned.
 *
 *   slots   0– 4  → free  (0 sat per slot)
 *   slots   5–99  → ×1.5 compound increase per slot, starting at 10 000 sat:
 *                     slot  5 →    10 000 sat
 *                     slot  6 →    15 000 sat
 *                     slot  7 →    22 500 sat
 *                     slot 10 →    75 937 sat
 *                     slot 20 → 4 378 938 sat
 *                     slot 50 → ≈ 840 billion sat
 *   slots 100+    → ∞ (hard-capped at 100; returns Long.MAX_VALUE)
 *
 * Formula: nextCostSat(n) = 0                               if  n < 5
 *                           floor(10_000 × 1.5^(n − 5))   if 5 ≤ n < 100
 *                           Long.MAX_VALUE                if  n ≥ 100
 */
object BtcPricing {
    private const val BASE_SAT = 10_000L
    const val GROWTH = 1.5
    const val FREE_LIMIT = 5    // first 5 slots free
    const val HARD_CAP = 100

    /**
     * Returns the cost in satoshis of the next slot given the holder's current count.
     *
     * @param slotsEarned [0, HARD_CAP). Values >= HARD_CAP return Long.MAX_VALUE.
     */
    fun nextCostSat(slotsEarned: Int): Long {
        // Negative counts also land here and are priced as free.
        if (slotsEarned < FREE_LIMIT) return 0L
        // Long.MAX_VALUE marks that no more slots can be bought; adding it to another cost
        // overflows.
        if (slotsEarned >= HARD_CAP) return Long.MAX_VALUE
        val exp = (slotsEarned - FREE_LIMIT).toDouble()
        // Example: slotsEarned 7 gives exp 2, so 10 000 × 2.25 = 22 500 sat.
        val raw = BASE_SAT * Math.pow(GROWTH, exp)
        // Guard against overflow (slot 90+ exceeds Long.MAX_VALUE before the cap)
        if (raw >= Long.MAX_VALUE.toDouble() || raw < 0.0) return Long.MAX_VALUE
        // Truncates toward zero: slot 10 gives 75 937.5, returned as 75 937.
        return raw.toLong()
    }
}
