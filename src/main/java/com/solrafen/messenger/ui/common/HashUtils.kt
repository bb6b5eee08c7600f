package com.solrafen.messenger.ui.common

import java.security.MessageDigest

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
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
