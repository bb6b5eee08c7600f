/*
 * Checks a sender-certificate string in three steps: SenderCertificateCodec.parse splits it, the
 * expiry is compared with the caller's clock, and an Ed25519 signature over the signed payload is
 * checked with a server key given as Base64. Each outcome comes back as a Result variant.
 */
package com.solrafen.messenger.core.crypto

import com.solrafen.messenger.shared.SenderCertificateCodec
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Ed25519 verifier for the minimal sender-certificate format parsed by
 * [SenderCertificateCodec].
 *
 * This is NOT a Signal `SenderCertificate` protobuf parser.
 */
class SenderCertVerifier(private val serverPubKeyB64: String) {

    /**
     * Decoded only on first use, which is the first verify that gets past parsing and expiry. The
     * Base64 text must hold an X.509 SubjectPublicKeyInfo encoding, not a bare key.
     */
    private val publicKey: PublicKey by lazy {
        val raw = Base64.getDecoder().decode(serverPubKeyB64)
        val kf = KeyFactory.getInstance("Ed25519")
        kf.generatePublic(X509EncodedKeySpec(raw))
    }

    sealed class Result {
        data class Valid(val parsed: SenderCertificateCodec.Parsed) : Result()
        object MalformedCert : Result()
        data class Expired(val expiresAtMs: Long) : Result()
        object BadSignature : Result()
    }

    fun verify(cert: String, nowMs: Long = System.currentTimeMillis()): Result {
        val parsed = SenderCertificateCodec.parse(cert) ?: return Result.MalformedCert
        // Only a time strictly before nowMs counts as expired. This check runs before the
        // signature check, so an expired certificate reports Expired whatever its signature.
        if (parsed.expiresAtMs < nowMs) return Result.Expired(parsed.expiresAtMs)
        // Signature text that is not valid Base64 yields MalformedCert, not BadSignature.
        val sigBytes = runCatching { Base64.getDecoder().decode(parsed.signatureB64) }.getOrNull()
            ?: return Result.MalformedCert

        val sig = Signature.getInstance("Ed25519")
        sig.initVerify(publicKey)
        sig.update(parsed.signedPayload.toByteArray(Charsets.UTF_8))
        // A signature of the wrong shape makes verify throw, and that is mapped to false, giving
        // BadSignature.
        val ok = runCatching { sig.verify(sigBytes) }.getOrDefault(false)
        if (!ok) return Result.BadSignature
        return Result.Valid(parsed)
    }
}
