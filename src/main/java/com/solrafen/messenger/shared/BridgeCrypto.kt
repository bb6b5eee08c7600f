package com.solrafen.messenger.shared

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * BridgeCrypto: AES-256-GCM with hourly slot key rotation.
 *
 * Wire format:
 *   [0..12]  : 12-byte IV/nonce (random per packet)
 *   [12..]   : AES-256-GCM ciphertext || 16-byte auth tag
 *
 * Key derivation:
 *   key = SHA-256(secret ++ slot as 8 big-endian bytes)
 *   where slot = System.currentTimeMillis() / 3_600_000
 *
 * Decryption tries current slot first, then slot-1 (1-hour grace window).
 * No wire format for slot is transmitted — the key itself is implicit from the clock.
 */
object BridgeCrypto {
    private val rng = SecureRandom()

    /** Current hour-slot index (integer, changes every 3600 s). */
    fun currentSlot(): Long = System.currentTimeMillis() / 3_600_000L

    /** Derive a 32-byte AES key for a given slot from the shared secret. */
    fun deriveKey(secret: ByteArray, slot: Long): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(secret)
        // Both peers must hash identical bytes; changing this encoding makes every packet fail
        // authentication.
        md.update(ByteBuffer.allocate(8).putLong(slot).array())
        return md.digest() // 32 bytes
    }

    /**
     * Encrypt [plaintext] with the current-slot key.
     * Returns: [12-byte IV || ciphertext+16-byte GCM tag]
     */
    fun encrypt(secret: ByteArray, plaintext: ByteArray): ByteArray {
        // A fresh random nonce each call; repeating a nonce under the same slot key voids GCM's
        // guarantees.
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val keyBytes = deriveKey(secret, currentSlot())
        val keySpec = SecretKeySpec(keyBytes, "AES")
        // A new Cipher per call, since one instance is not safe to share across threads.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(plaintext)
        return iv + ciphertext
    }

    /**
     * Decrypt [packet] ([IV || ciphertext || tag]).
     * Tries current slot key; falls back to slot-1 on failure (1-hour grace).
     * Throws [IllegalArgumentException] if the packet is shorter than 28 bytes.
     * Throws [IllegalStateException] if both slot keys fail.
     */
    fun decrypt(secret: ByteArray, packet: ByteArray): ByteArray {
        require(packet.size >= 28) {
            "packet too short: ${packet.size} < 28 (12 nonce + 16 GCM tag minimum)"
        }
        val iv = packet.copyOf(12)
        val ciphertext = packet.copyOfRange(12, packet.size)

        // Try current slot first, then fall back to previous slot (grace window)
        for (slotOffset in 0..1L) {
            try {
                // Only slots s and s-1 are tried, so a receiver whose clock is behind the sender's
                // slot always fails.
                val keyBytes = deriveKey(secret, currentSlot() - slotOffset)
                val keySpec = SecretKeySpec(keyBytes, "AES")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(128, iv))
                // Under a wrong key doFinal throws on tag mismatch, and the catch turns that into
                // a retry.
                return cipher.doFinal(ciphertext)
            } catch (e: Throwable) {
                // Failure with this slot key — try the next slot
            }
        }
        // Callers cannot tell a clock mismatch from an altered packet.
        throw IllegalStateException("AES-GCM decryption failed (slot mismatch or tampered packet)")
    }
}
