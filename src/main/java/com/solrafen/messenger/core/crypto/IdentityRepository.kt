/*
 * Loads the device's single identity row from the DAO, or if there is none, generates a keypair,
 * registration id, account id and random routing token, stores them and keeps the result in
 * memory. The registration-flag updates run under the same mutex as bootstrap, so the cached copy
 * follows the stored flag. The profile and hash setters write straight to the DAO, because the
 * cached identity does not hold those fields.
 */
package com.solrafen.messenger.core.crypto

import com.solrafen.messenger.core.identity.AccountManager
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao
import com.solrafen.messenger.core.storage.entities.OwnIdentityEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.util.KeyHelper
import java.security.SecureRandom
import java.util.Base64

/**
 * Owns the device-wide Signal identity (identity keypair, registration id,
 * accountId, routingToken) and the user-visible profile that lives alongside it.
 * Bootstraps lazily — calling [bootstrap] more than once is
 * cheap because it caches the in-memory result.
 */
class IdentityRepository(private val dao: OwnIdentityDao) {

    /**
     * Serializes bootstrap and the flag updates, so a first-run identity is generated only once
     * and a flag change is not lost between the DAO write and the cache update.
     */
    private val mutex = Mutex()
    @Volatile private var cached: BootstrappedIdentity? = null

    /** One-time-or-cached identity load/generate. Safe to call from any coroutine. */
    suspend fun bootstrap(): BootstrappedIdentity = mutex.withLock {
        // This return leaves bootstrap with the cached value, and withLock still releases the
        // mutex on the way out.
        cached?.let { return it }

        val existing = dao.get()
        val bootstrapped = if (existing != null) {
            BootstrappedIdentity(
                identityKeyPair = IdentityKeyPair(existing.identityKeyPairBytes),
                registrationId = existing.registrationId,
                accountId = existing.accountId,
                routingToken = existing.routingToken,
                registeredOnServer = existing.registeredOnServer
            )
        } else {
            // This runs while the lock is held, so two concurrent first calls cannot each generate
            // and store a different identity.
            createIdentity()
        }
        cached = bootstrapped
        bootstrapped
    }

    private suspend fun createIdentity(): BootstrappedIdentity {
        val keyPair = IdentityKeyPair.generate()
        val registrationId = KeyHelper.generateRegistrationId(false)
        // The account id comes from the serialized public key, so it is tied to this keypair.
        val accountId = AccountManager.deriveAccountId(keyPair.publicKey.serialize())
        val routingToken = generateRoutingToken()
        val avatar = ProfileColors.pickFor(accountId)
        // New rows start unregistered, with the display name "User-" plus the first four
        // characters of the account id. For example, the id "abcd1234" gives "User-abcd", and an
        // id shorter than four characters is used whole.
        val entity = OwnIdentityEntity(
            id = 1,
            identityKeyPairBytes = keyPair.serialize(),
            registrationId = registrationId,
            accountId = accountId,
            routingToken = routingToken,
            registeredOnServer = false,
            displayName = "User-${accountId.take(4)}",
            statusMessage = "",
            avatarColor = avatar,
            createdAtMs = System.currentTimeMillis()
        )
        dao.put(entity)
        return BootstrappedIdentity(keyPair, registrationId, accountId, routingToken, false)
    }

    suspend fun markRegistered() = mutex.withLock {
        dao.markRegistered()
        // If nothing is cached yet, cached stays null, and the next bootstrap reads the flag from
        // the DAO.
        cached = cached?.copy(registeredOnServer = true)
    }

    /** Clears the registered flag. */
    suspend fun markUnregistered() = mutex.withLock {
        dao.markUnregistered()
        cached = cached?.copy(registeredOnServer = false)
    }

    /**
     * A null row from the DAO maps to a null profile.
     */
    fun streamProfile(): Flow<UserProfile?> =
        dao.stream().map { it?.let { e -> UserProfile(e.accountId, e.displayName, e.statusMessage, e.avatarColor, e.statusEmoji) } }

    suspend fun updateStatusEmoji(emoji: String) {
        dao.updateStatusEmoji(emoji)
    }

    suspend fun updateProfile(displayName: String, statusMessage: String) {
        // Blank input falls back to "User". For example, "  " becomes "User" and " Ann " becomes
        // "Ann", while the status message is only trimmed.
        val name = displayName.trim().ifBlank { "User" }
        dao.updateProfile(name, statusMessage.trim())
    }

    // Secrets are stored and returned only in hashed form.
    suspend fun getSecretRoomPasswordHash(): String? = dao.get()?.secretRoomPasswordHash
    suspend fun setSecretRoomPassword(hash: String?) {
        dao.updateSecretRoomPassword(hash)
    }

    suspend fun getRegLockPinHash(): String? = dao.get()?.regLockPinHash
    suspend fun setRegLockPinHash(hash: String?) {
        dao.updateRegLockPinHash(hash)
    }

    private fun generateRoutingToken(): String {
        val bytes = ByteArray(18) // 18 bytes -> 24 base64url chars
        // A new SecureRandom fills the bytes on each call, and the URL-safe alphabet without
        // padding keeps '+', '/' and '=' out of the token.
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
