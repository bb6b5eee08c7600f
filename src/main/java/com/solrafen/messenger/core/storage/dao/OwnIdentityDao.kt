package com.solrafen.messenger.core.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solrafen.messenger.core.storage.entities.OwnIdentityEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OwnIdentityDao {
    /**
     * A single-row table keyed at id 1; emits null until put has inserted that row.
     */
    @Query("SELECT * FROM own_identity WHERE id = 1")
    fun stream(): Flow<OwnIdentityEntity?>

    @Query("SELECT * FROM own_identity WHERE id = 1")
    suspend fun get(): OwnIdentityEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(identity: OwnIdentityEntity)

    /**
     * Every UPDATE on id 1 here is a no-op until put has created the row.
     */
    @Query("UPDATE own_identity SET displayName = :name, statusMessage = :status WHERE id = 1")
    suspend fun updateProfile(name: String, status: String)

    /**
     * Only the emoji column changes; the display name and status stay as they are.
     */
    @Query("UPDATE own_identity SET statusEmoji = :emoji WHERE id = 1")
    suspend fun updateStatusEmoji(emoji: String)

    /** Persists the server-issued sealed-sender certificate. */
    @Query("UPDATE own_identity SET sealedSenderCertBytes = :cert, sealedSenderCertIssuedAtMs = :issuedAtMs WHERE id = 1")
    suspend fun updateSealedSenderCert(cert: ByteArray, issuedAtMs: Long?)

    /**
     * Replaces the stored key bytes outright.
     */
    @Query("UPDATE own_identity SET trustRootPubBytes = :pub WHERE id = 1")
    suspend fun updateTrustRootPub(pub: ByteArray)

    /**
     * Idempotent: repeating it leaves the flag at 1.
     */
    @Query("UPDATE own_identity SET registeredOnServer = 1 WHERE id = 1")
    suspend fun markRegistered()

    /**
     * Clears the `registeredOnServer` flag without touching the identity itself —
     * keys, accountId, masterSecret all stay put.
     */
    @Query("UPDATE own_identity SET registeredOnServer = 0 WHERE id = 1")
    suspend fun markUnregistered()

    /** Master zkgroup secret. */
    @Query("UPDATE own_identity SET masterTotpSecretB64 = :secretB64 WHERE id = 1")
    suspend fun updateMasterSecret(secretB64: String)

    /** Password hash for Secret Rooms. */
    @Query("UPDATE own_identity SET secretRoomPasswordHash = :hash WHERE id = 1")
    suspend fun updateSecretRoomPassword(hash: String?)

    /** Registration-lock PIN hash. */
    @Query("UPDATE own_identity SET regLockPinHash = :hash WHERE id = 1")
    suspend fun updateRegLockPinHash(hash: String?)
}
