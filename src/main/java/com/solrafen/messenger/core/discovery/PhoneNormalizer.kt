/*
 * Normalizes typed phone text to E.164, or null when the country code is unknown or the digit
 * count is out of range.
 */
package com.solrafen.messenger.core.discovery

object PhoneNormalizer {
    fun toE164(input: String, defaultRegion: String): String? {
        val trimmed = input.trim()
        val hasPlus = trimmed.startsWith("+")
        val digits = trimmed.filter { it.isDigit() }.let { if (hasPlus) "+$it" else it }

        // Only a leading plus or a KR trunk zero is accepted: "010-1234-5678" becomes
        // +821012345678.
        val e164 = when {
            hasPlus -> digits
            defaultRegion == "KR" && digits.startsWith("0") -> "+82${digits.removePrefix("0")}"
            else -> return null
        }

        val core = e164.removePrefix("+")
        if (core.length !in 8..15 || core.any { !it.isDigit() }) return null
        return e164
    }
}
