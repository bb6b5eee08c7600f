/*
 * Backs a Signal protocol store with Room tables for sessions, identities, prekeys, signed prekeys
 * and Kyber prekeys. Sessions and identities are keyed by an address plus device id pair, while
 * each prekey kind is keyed by its own numeric id. Every put uses REPLACE, so writing an existing
 * key overwrites that row instead of failing.
 */
package com.solrafen.messenger.core.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solrafen.messenger.core.storage.entities.SignalIdentityEntity
import com.solrafen.messenger.core.storage.entities.SignalKyberPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalSessionEntity
import com.solrafen.messenger.core.storage.entities.SignalSignedPreKeyEntity

@Dao
interface SignalKeyDao {
    // ---- Sessions ----------------------------------------------------

    @Query(
        "SELECT * FROM signal_sessions WHERE address = :address AND deviceId = :deviceId LIMIT 1",
    )
    /**
     * Returns null when this device of the address has no session, even if other devices of the
     * same address do.
     */
    suspend fun getSession(address: String, deviceId: Int): SignalSessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSession(session: SignalSessionEntity)

    @Query(
        "DELETE FROM signal_sessions WHERE address = :address AND deviceId = :deviceId",
    )
    suspend fun deleteSession(address: String, deviceId: Int)

    /**
     * Lists each device holding a session for the address, or an empty list when there is none;
     * calling deleteSession on each id clears them all.
     */
    @Query("SELECT deviceId FROM signal_sessions WHERE address = :address")
    suspend fun deviceIdsForAddress(address: String): List<Int>

    // ---- Identities --------------------------------------------------

    @Query(
        "SELECT * FROM signal_identities WHERE address = :address AND deviceId = :deviceId LIMIT 1",
    )
    suspend fun getIdentity(address: String, deviceId: Int): SignalIdentityEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putIdentity(identity: SignalIdentityEntity)

    // ---- PreKeys -----------------------------------------------------

    @Query("SELECT * FROM signal_prekeys WHERE preKeyId = :id LIMIT 1")
    suspend fun getPreKey(id: Int): SignalPreKeyEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM signal_prekeys WHERE preKeyId = :id)")
    suspend fun containsPreKey(id: Int): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putPreKey(preKey: SignalPreKeyEntity)

    /**
     * Afterwards getPreKey returns null and containsPreKey returns false for the id; deleting an
     * absent id is a no-op.
     */
    @Query("DELETE FROM signal_prekeys WHERE preKeyId = :id")
    suspend fun deletePreKey(id: Int)

    // ---- Signed prekeys ---------------------------------------------

    @Query("SELECT * FROM signal_signed_prekeys WHERE signedPreKeyId = :id LIMIT 1")
    suspend fun getSignedPreKey(id: Int): SignalSignedPreKeyEntity?

    @Query("SELECT * FROM signal_signed_prekeys")
    suspend fun allSignedPreKeys(): List<SignalSignedPreKeyEntity>

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean without loading the key bytes.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM signal_signed_prekeys WHERE signedPreKeyId = :id)")
    suspend fun containsSignedPreKey(id: Int): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSignedPreKey(signedPreKey: SignalSignedPreKeyEntity)

    @Query("DELETE FROM signal_signed_prekeys WHERE signedPreKeyId = :id")
    suspend fun deleteSignedPreKey(id: Int)

    // ---- Kyber prekeys -----------------------------------------------

    @Query("SELECT * FROM signal_kyber_prekeys WHERE kyberPreKeyId = :id LIMIT 1")
    suspend fun getKyberPreKey(id: Int): SignalKyberPreKeyEntity?

    @Query("SELECT * FROM signal_kyber_prekeys")
    suspend fun allKyberPreKeys(): List<SignalKyberPreKeyEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM signal_kyber_prekeys WHERE kyberPreKeyId = :id)")
    suspend fun containsKyberPreKey(id: Int): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putKyberPreKey(kyberPreKey: SignalKyberPreKeyEntity)

    /**
     * Only sets the used flag. The row stays, so getKyberPreKey and allKyberPreKeys still return
     * it, and an unknown id changes nothing.
     */
    @Query("UPDATE signal_kyber_prekeys SET used = 1 WHERE kyberPreKeyId = :id")
    suspend fun markKyberPreKeyUsed(id: Int)
}
