/*
 * Derives fixed-length identifiers from an identity public key as URL-safe unpadded Base64
 * prefixes of SHA-256 digests.
 */
package com.solrafen.messenger.core.identity

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

object AccountManager {
    /**
     * accountId = Base64Url(SHA-256(identityPublicKey)).take(16).
     */
    fun deriveAccountId(identityPublicKey: ByteArray): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(identityPublicKey)
        val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
        // A 32-byte digest encodes to 43 characters, so 16 are always available, carrying 96 bits.
        return b64.substring(0, 16)
    }

    /**
     * routingToken = Base64Url(SHA-256(salt || identityPublicKey)).take(24).
     */
    @Throws(NoSuchAlgorithmException::class)
    fun deriveRoutingToken(identityPublicKey: ByteArray, salt: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Salt is hashed before the key, so one key under different salts yields unrelated tokens.
        md.update(salt)
        md.update(identityPublicKey)
        val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(md.digest())
        // 24 characters keep 144 of the 256 digest bits.
        return b64.substring(0, 24)
    }
}
