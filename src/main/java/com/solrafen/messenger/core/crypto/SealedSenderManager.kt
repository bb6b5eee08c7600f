package com.solrafen.messenger.core.crypto

import org.signal.libsignal.metadata.certificate.CertificateValidator
import org.signal.libsignal.metadata.certificate.InvalidCertificateException
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.ecc.ECPublicKey

/**
 * Holds the trust root + sender certificate for sealed-sender use.
 *
 * @param trustRootPubBytes    Serialized public key of the trust root the local client trusts.
 * @param senderCertBytes      Serialized `SenderCertificate`.
 */
class SealedSenderManager(
    trustRootPubBytes: ByteArray,
    private val senderCertBytes: ByteArray,
) {
    /**
     * Parsed eagerly, so bad trust-root bytes fail construction rather than validate().
     */
    private val trustRoot = ECPublicKey(trustRootPubBytes)
    val validator = CertificateValidator(trustRoot)

    /**
     * Parsed on first access; a malformed certificate throws here, which validate() turns into
     * Invalid but msUntilExpiration and shouldRenew do not catch.
     */
    val senderCertificate: SenderCertificate by lazy {
        SenderCertificate(senderCertBytes)
    }

    sealed class Result {
        data class Valid(val cert: SenderCertificate) : Result()
        data class Invalid(val reason: String) : Result()
    }

    /**
     * Validate `senderCertificate` against the trust root + current time.
     *
     * Throws nothing; returns Invalid with reason on any failure.
     */
    fun validate(nowMs: Long = System.currentTimeMillis()): Result = try {
        validator.validate(senderCertificate, nowMs)
        Result.Valid(senderCertificate)
    } catch (e: InvalidCertificateException) {
        Result.Invalid(e.message ?: "invalid certificate")
    } catch (e: Throwable) {
        Result.Invalid("parse failed: ${e.message}")
    }

    /** ms remaining (negative = expired). */
    fun msUntilExpiration(nowMs: Long = System.currentTimeMillis()): Long =
        senderCertificate.expiration - nowMs

    /** Heuristic: cert should be renewed if it expires within 7 days. */
    fun shouldRenew(nowMs: Long = System.currentTimeMillis()): Boolean =
        msUntilExpiration(nowMs) < 7L * 24 * 60 * 60 * 1000
}
