package com.solrafen.messenger.ui.common

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Lightweight hash helpers.
 */
object HashUtils {
    /** SHA-256 of [input], returned as a lowercase hex string. */
    fun sha256(input: String): String {
        // UTF-8 encoding makes equal strings hash the same on every platform.
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
        // Each byte pads to two hex digits, giving 64 characters.
        return bytes.toHex()
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /** PBKDF2-HMAC-SHA256 of [input] with [salt], as lowercase hex; slow on purpose, so a leaked value resists guessing. */
    fun pbkdf2(input: String, salt: ByteArray): String =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(input.toCharArray(), salt, 100_000, 256)).encoded.toHex()

    /** A password's stored form: "salt:hash", with a fresh random 16-byte salt each time. */
    fun hashPassword(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return salt.toHex() + ":" + pbkdf2(password, salt)
    }

    /** Checks [password] against a [hashPassword] value, or against a bare [sha256] stored before salting. */
    fun verifyPassword(password: String, stored: String): Boolean {
        if (':' !in stored) return stored == sha256(password)
        val salt = stored.substringBefore(':').chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return stored.substringAfter(':') == pbkdf2(password, salt)
    }
}
