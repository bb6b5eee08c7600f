/*
 * Splits a pipe-delimited sender certificate into account, key, expiry and signature, and rejoins
 * the first three as signedPayload.
 */
package com.solrafen.messenger.shared

object SenderCertificateCodec {
    data class Parsed(
        val accountId: String,
        val identityKeyPubB64: String,
        val expiresAtMs: Long,
        val signatureB64: String,
        val signedPayload: String,
    )

    fun parse(cert: String): Parsed? {
        val parts = cert.split('|')
        /**
         * Any count other than four fields returns null, so a stray '|' inside a field rejects the
         * certificate.
         */
        if (parts.size != 4) return null
        /**
         * A non-numeric expiry, as in "a|k|soon|s", also returns null.
         */
        val expires = parts[2].toLongOrNull() ?: return null
        return Parsed(
            accountId = parts[0],
            identityKeyPubB64 = parts[1],
            expiresAtMs = expires,
            signatureB64 = parts[3],
            signedPayload = "${parts[0]}|${parts[1]}|${parts[2]}",
        )
    }
}
