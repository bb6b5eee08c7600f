/*
 * Implements libsignal's SignalProtocolStore by persisting identities, prekeys, signed prekeys,
 * Kyber prekeys and sessions through SignalKeyDao, while sender-key records live only in an
 * in-memory map. The local identity pair and registration id are fixed at construction and
 * returned as given. Each persisted operation wraps its DAO calls in runBlocking, so the
 * synchronous protocol callbacks block the calling thread until storage answers. Records are
 * stored as their serialized bytes, keyed by id or by address name plus device id, and are rebuilt
 * with the matching record constructor on load. A missing prekey of any kind throws
 * InvalidKeyIdException, whereas a missing session yields a fresh empty record.
 */
package com.solrafen.messenger.core.crypto

import com.solrafen.messenger.core.storage.dao.SignalKeyDao
import com.solrafen.messenger.core.storage.entities.SignalIdentityEntity
import com.solrafen.messenger.core.storage.entities.SignalKyberPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalSessionEntity
import com.solrafen.messenger.core.storage.entities.SignalSignedPreKeyEntity

import java.util.UUID

import kotlinx.coroutines.runBlocking

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * SignalProtocolStore backed by [SignalKeyDao]. Sender-key records are only kept in memory.
 */
class SignalStore(
    private val dao: SignalKeyDao,
    private val ownIdentity: IdentityKeyPair,
    private val ownRegistrationId: Int,
) : SignalProtocolStore {

    /**
     * Keyed by sender address and distribution id together, so one sender can hold a separate
     * record for each distribution; nothing here writes these to the DAO, so they are gone once
     * this instance is dropped.
     */
    private val senderKeys = mutableMapOf<Pair<SignalProtocolAddress, UUID>, SenderKeyRecord>()

    override fun getIdentityKeyPair(): IdentityKeyPair = ownIdentity
    override fun getLocalRegistrationId(): Int = ownRegistrationId

    /**
     * Reads the stored key before overwriting it, because the comparison needs the old bytes. For
     * example, with key A stored, saving B returns REPLACED_EXISTING, while saving A again or
     * saving for an unknown address returns NEW_OR_UNCHANGED. The new key is written in every
     * case.
     */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange = runBlocking {
        val existing = dao.getIdentity(address.name, address.deviceId)
        dao.putIdentity(SignalIdentityEntity(address.name, address.deviceId, identityKey.serialize()))
        when {
            existing == null -> IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
            existing.identityKey.contentEquals(identityKey.serialize()) -> IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
            else -> IdentityKeyStore.IdentityChange.REPLACED_EXISTING
        }
    }

    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean = runBlocking {
        // An address with no stored identity is accepted on first use; otherwise the key is
        // trusted only when its serialized bytes match the stored bytes exactly.
        val existing = dao.getIdentity(address.name, address.deviceId) ?: return@runBlocking true
        existing.identityKey.contentEquals(identityKey.serialize())
    }

    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? = runBlocking {
        // Rebuilds the key from the stored bytes starting at offset 0, and returns null when no
        // row exists for the name and device id.
        dao.getIdentity(address.name, address.deviceId)?.let { IdentityKey(it.identityKey, 0) }
    }

    /**
     * A missing id throws rather than returning null, since the return type is non-null; the same
     * pattern holds for signed and Kyber prekeys.
     */
    override fun loadPreKey(preKeyId: Int): PreKeyRecord = runBlocking {
        dao.getPreKey(preKeyId)?.let { PreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("no prekey $preKeyId")
    }

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) = runBlocking {
        dao.putPreKey(SignalPreKeyEntity(preKeyId, record.serialize()))
    }

    override fun containsPreKey(preKeyId: Int): Boolean = runBlocking { dao.containsPreKey(preKeyId) }

    override fun removePreKey(preKeyId: Int) = runBlocking { dao.deletePreKey(preKeyId) }

    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord = runBlocking {
        dao.getSignedPreKey(signedPreKeyId)?.let { SignedPreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("no signed prekey $signedPreKeyId")
    }

    /**
     * Rebuilds every stored signed prekey; an empty table gives an empty list.
     */
    override fun loadSignedPreKeys(): MutableList<SignedPreKeyRecord> = runBlocking {
        dao.allSignedPreKeys().map { SignedPreKeyRecord(it.record) }.toMutableList()
    }

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) = runBlocking {
        dao.putSignedPreKey(SignalSignedPreKeyEntity(signedPreKeyId, record.serialize()))
    }

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean = runBlocking { dao.containsSignedPreKey(signedPreKeyId) }

    override fun removeSignedPreKey(signedPreKeyId: Int) = runBlocking { dao.deleteSignedPreKey(signedPreKeyId) }

    /**
     * A missing session yields a new empty SessionRecord rather than null, so callers can build a
     * session on it; containsSession, not this method, tells whether one is actually stored.
     */
    override fun loadSession(address: SignalProtocolAddress): SessionRecord = runBlocking {
        dao.getSession(address.name, address.deviceId)?.let { SessionRecord(it.record) } ?: SessionRecord()
    }

    /**
     * Stops at the first address without a stored session, so the caller gets either one record
     * per address in input order or an exception, never a partial list.
     */
    override fun loadExistingSessions(addresses: MutableList<SignalProtocolAddress>): MutableList<SessionRecord> = runBlocking {
        addresses.map { address ->
            dao.getSession(address.name, address.deviceId)?.let { SessionRecord(it.record) }
                ?: throw NoSessionException("no session for $address")
        }.toMutableList()
    }

    /**
     * Lists every device id stored under the name except id 1.
     */
    override fun getSubDeviceSessions(name: String): MutableList<Int> = runBlocking {
        dao.deviceIdsForAddress(name).filter { it != 1 }.toMutableList()
    }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) = runBlocking {
        dao.putSession(SignalSessionEntity(address.name, address.deviceId, record.serialize()))
    }

    override fun containsSession(address: SignalProtocolAddress): Boolean = runBlocking {
        dao.getSession(address.name, address.deviceId) != null
    }

    override fun deleteSession(address: SignalProtocolAddress) = runBlocking {
        dao.deleteSession(address.name, address.deviceId)
    }

    /**
     * Reads the device ids first, then deletes them one at a time, so each deletion is its own DAO
     * call.
     */
    override fun deleteAllSessions(name: String) = runBlocking {
        dao.deviceIdsForAddress(name).forEach { dao.deleteSession(name, it) }
    }

    /**
     * Replaces any earlier record for the same sender and distribution id.
     */
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) {
        senderKeys[sender to distributionId] = record
    }

    /**
     * Returns null when no record was stored for this pair during this instance's lifetime.
     */
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        senderKeys[sender to distributionId]

    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord = runBlocking {
        dao.getKyberPreKey(kyberPreKeyId)?.let { KyberPreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("no kyber prekey $kyberPreKeyId")
    }

    /**
     * Rebuilds every stored Kyber prekey; an empty table gives an empty list.
     */
    override fun loadKyberPreKeys(): MutableList<KyberPreKeyRecord> = runBlocking {
        dao.allKyberPreKeys().map { KyberPreKeyRecord(it.record) }.toMutableList()
    }

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) = runBlocking {
        dao.putKyberPreKey(SignalKyberPreKeyEntity(kyberPreKeyId, record.serialize()))
    }

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean = runBlocking { dao.containsKyberPreKey(kyberPreKeyId) }

    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) =
        runBlocking { dao.markKyberPreKeyUsed(kyberPreKeyId) }
}
