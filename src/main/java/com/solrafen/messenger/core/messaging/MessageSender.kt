package com.solrafen.messenger.core.messaging

import android.util.Base64

import com.solrafen.messenger.core.crypto.SessionEncryptor
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.core.network.PreKeyHttpClient
import com.solrafen.messenger.core.network.RelayClient
import com.solrafen.messenger.shared.MessagePayload
import com.solrafen.messenger.shared.RelayEnvelopeUpload

import java.util.UUID

import kotlinx.serialization.json.Json

import org.signal.libsignal.metadata.SealedSessionCipher
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.SignalProtocolStore

/**
 * Outbound pipeline. Thin glue over [SessionEncryptor], [PreKeyHttpClient],
 * [IdentityHttpClient] and [RelayClient].
 */
class MessageSender(
    private val encryptor: SessionEncryptor,
    private val store: SignalProtocolStore,
    private val preKeyClient: PreKeyHttpClient,
    private val relayClient: RelayClient,
    private val identityClient: IdentityHttpClient,
) {
    /**
     * encodeDefaults writes default-valued fields into the plaintext. ignoreUnknownKeys only
     * affects decoding and has no effect on the encoding done here.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    data class SendResult(
        val peerRoutingToken: String,
        val ciphertextSize: Int,
    )

    /**
     * Fully-encrypted envelope ready for push. Produced by [encryptOnly]
     * and pushed by [pushToRelay]. The one-shot [send] combines both for
     * callers that don't need the split.
     */
    data class EncryptedEnvelope(
        val ciphertextB64: String,
        val ciphertextType: Int,
        val peerRoutingToken: String,
    )

    /** [UNIDENTIFIED_SENDER_TYPE] is the ciphertext type stamped on
     *  sealed-sender envelopes. */
    companion object {
        const val UNIDENTIFIED_SENDER_TYPE = 6

        /** Stable name-based UUID for an accountId; used as the local
         *  identity passed to SealedSessionCipher. */
        fun accountIdToUuid(accountId: String): UUID =
            UUID.nameUUIDFromBytes(accountId.toByteArray(Charsets.UTF_8))
    }

    /**
     * Encrypt only — does NOT push. Establishes the session if needed
     * and returns the ciphertext + routing token. When [senderCert] +
     * [ownAccountId] are both provided, the payload's `senderAccountId`
     * field is filled in (if unset) and the payload is encrypted with
     * sealed sender. Without those params, identified-sender mode is used.
     */
    suspend fun encryptOnly(
        peerAccountId: String,
        cachedPeerRoutingToken: String?,
        payload: MessagePayload,
        senderCert: SenderCertificate? = null,
        ownAccountId: String? = null,
    ): EncryptedEnvelope {
        // Sessions are always keyed to device 1 of the peer, whatever deviceId the bundle reports.
        val address = SignalProtocolAddress(peerAccountId, 1)
        val peerRoutingToken: String

        // The routing token depends on session state. A new session takes it from the fetched
        // bundle and ignores cachedPeerRoutingToken, while an existing session prefers the cached
        // token.
        if (!store.containsSession(address)) {
            val bundle = preKeyClient.fetch(peerAccountId)
            // A bundle without a Kyber prekey aborts with IllegalStateException before any session
            // state is written.
            val pq = bundle.kyberPreKey
                ?: error("peer $peerAccountId has no kyber prekey on server")
            // With no one-time prekey, id 0 and a null key are passed, so the session is built
            // from the signed and Kyber prekeys only.
            val preKeyBundle = PreKeyBundle(
                bundle.registrationId,
                bundle.deviceId,
                bundle.oneTimePreKey?.keyId ?: PreKeyBundle.NULL_PRE_KEY_ID,
                bundle.oneTimePreKey?.let { ECPublicKey(Base64.decode(it.keyPub, Base64.NO_WRAP)) },
                bundle.signedPreKeyId,
                ECPublicKey(Base64.decode(bundle.signedPreKeyPub, Base64.NO_WRAP)),
                Base64.decode(bundle.signedPreKeySignature, Base64.NO_WRAP),
                IdentityKey(Base64.decode(bundle.identityKeyPub, Base64.NO_WRAP), 0),
                pq.keyId,
                KEMPublicKey(Base64.decode(pq.keyPub, Base64.NO_WRAP)),
                Base64.decode(pq.signature, Base64.NO_WRAP),
            )
            encryptor.ensureSession(address, preKeyBundle)
            peerRoutingToken = bundle.routingToken
        } else {
            // The identity lookup runs only when no token is cached. A null lookup or a null
            // routingToken both fail with IllegalStateException.
            peerRoutingToken = cachedPeerRoutingToken ?: run {
                val lookup = identityClient.lookup(peerAccountId)
                lookup?.routingToken
                    ?: error("peer $peerAccountId is not registered on server")
            }
        }

        // Sealed-sender envelope includes senderAccountId INSIDE the
        // ciphertext, so stamp it into the payload before serialising.
        val effectivePayload = if (senderCert != null && ownAccountId != null && payload.senderAccountId == null) {
            payload.copy(senderAccountId = ownAccountId)
        } else {
            payload
        }
        val plaintext = json.serializersModule.let {
            json.encodeToString(MessagePayload.serializer(), effectivePayload)
        }.toByteArray(Charsets.UTF_8)

        // Sealed sender needs both senderCert and ownAccountId. If either is null, the identified
        // path is used and the payload keeps its senderAccountId unchanged.
        val (ciphertextBytes: ByteArray, ctType: Int) =
            if (senderCert != null && ownAccountId != null) {
                // The UUID is name-based, so the same accountId always yields the same UUID across
                // runs and devices.
                val uuid = accountIdToUuid(ownAccountId)
                // The local sender device id is fixed at 1, like the peer address.
                val sealed = SealedSessionCipher(store, uuid, null, /*sender device id*/ 1)
                val bytes = sealed.encrypt(address, senderCert, plaintext)
                // Sealed-sender ciphertext carries no CiphertextMessage
                // type, so stamp UNIDENTIFIED_SENDER_TYPE instead.
                bytes to UNIDENTIFIED_SENDER_TYPE
            } else {
                val ct = encryptor.encrypt(address, plaintext)
                ct.serialize() to ct.type
            }
        // NO_WRAP keeps the Base64 on one line, with no embedded newlines in the uploaded field.
        val ciphertextB64 = Base64.encodeToString(ciphertextBytes, Base64.NO_WRAP)
        return EncryptedEnvelope(ciphertextB64, ctType, peerRoutingToken)
    }

    /** Push a pre-encrypted envelope to the relay, queued at the
     *  current time. */
    suspend fun pushToRelay(encrypted: EncryptedEnvelope) {
        // The queue time is taken at push, not at encryption, so a delayed push gets a later
        // timestamp.
        relayClient.push(
            RelayEnvelopeUpload(
                recipientRoutingToken = encrypted.peerRoutingToken,
                ciphertext = encrypted.ciphertextB64,
                ciphertextType = encrypted.ciphertextType,
                timestampMs = System.currentTimeMillis(),
            )
        )
    }

    /** One-shot convenience — encrypt + push in identified-sender mode.
     *  Callers needing the split should use [encryptOnly] + [pushToRelay]
     *  directly. */
    suspend fun send(
        peerAccountId: String,
        cachedPeerRoutingToken: String?,
        payload: MessagePayload,
    ): SendResult {
        val address = SignalProtocolAddress(peerAccountId, 1)
        val peerRoutingToken: String
        if (!store.containsSession(address)) {
            val bundle = preKeyClient.fetch(peerAccountId)
            val pq = bundle.kyberPreKey
                ?: error("peer $peerAccountId has no kyber prekey on server")
            val preKeyBundle = PreKeyBundle(
                bundle.registrationId,
                bundle.deviceId,
                bundle.oneTimePreKey?.keyId ?: PreKeyBundle.NULL_PRE_KEY_ID,
                bundle.oneTimePreKey?.let { ECPublicKey(Base64.decode(it.keyPub, Base64.NO_WRAP)) },
                bundle.signedPreKeyId,
                ECPublicKey(Base64.decode(bundle.signedPreKeyPub, Base64.NO_WRAP)),
                Base64.decode(bundle.signedPreKeySignature, Base64.NO_WRAP),
                IdentityKey(Base64.decode(bundle.identityKeyPub, Base64.NO_WRAP), 0),
                pq.keyId,
                KEMPublicKey(Base64.decode(pq.keyPub, Base64.NO_WRAP)),
                Base64.decode(pq.signature, Base64.NO_WRAP),
            )
            encryptor.ensureSession(address, preKeyBundle)
            peerRoutingToken = bundle.routingToken
        } else {
            // No cached routing token: resolve it via the identity lookup.
            peerRoutingToken = cachedPeerRoutingToken ?: run {
                val lookup = identityClient.lookup(peerAccountId)
                lookup?.routingToken
                    ?: error("peer $peerAccountId is not registered on server")
            }
        }

        val plaintext = json.serializersModule.let {
            json.encodeToString(MessagePayload.serializer(), payload)
        }.toByteArray(Charsets.UTF_8)
        // send never uses sealed sender and never stamps senderAccountId.
        val ct = encryptor.encrypt(address, plaintext)
        val ciphertextB64 = Base64.encodeToString(ct.serialize(), Base64.NO_WRAP)

        relayClient.push(
            RelayEnvelopeUpload(
                recipientRoutingToken = peerRoutingToken,
                ciphertext = ciphertextB64,
                ciphertextType = ct.type,
                timestampMs = System.currentTimeMillis(),
            )
        )

        // The size is the raw ciphertext byte count, not the Base64 length. For example, 300 bytes
        // become 400 Base64 characters but report 300.
        return SendResult(peerRoutingToken, ciphertextSize = ct.serialize().size)
    }
}
