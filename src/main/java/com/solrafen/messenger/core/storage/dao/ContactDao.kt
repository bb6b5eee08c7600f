package com.solrafen.messenger.core.storage.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.solrafen.messenger.core.storage.entities.ContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * App-used first, then alphabetical. The secondary key keeps an
     * alphabetical sort within each bucket.
     */
    @Query("SELECT * FROM contacts ORDER BY hasApp DESC, displayName COLLATE NOCASE ASC")
    fun streamAppContactsOrdered(): Flow<List<ContactEntity>>

    /**
     * Rows with hasApp = 0 are left out entirely, unlike streamAppContactsOrdered.
     */
    @Query("SELECT * FROM contacts WHERE hasApp = 1 ORDER BY displayName COLLATE NOCASE ASC")
    fun streamAppContacts(): Flow<List<ContactEntity>>

    /**
     * Without COLLATE NOCASE this sorts by byte value, so "Zed" comes before "alice".
     */
    @Query("SELECT * FROM contacts WHERE hasApp = 0 ORDER BY displayName")
    fun streamUnmatched(): Flow<List<ContactEntity>>

    /**
     * accountId is not the key, so LIMIT 1 picks a single row; emits null when none matches.
     */
    @Query("SELECT * FROM contacts WHERE accountId = :accountId LIMIT 1")
    fun streamByAccountId(accountId: String): Flow<ContactEntity?>

    /**
     * 1 - starred flips 0 and 1 in one statement with no read first; an unknown phone changes
     * nothing.
     */
    @Query("UPDATE contacts SET starred = 1 - starred WHERE phoneE164 = :phone")
    suspend fun toggleStar(phone: String)

    @Query("UPDATE contacts SET blocked = 1 - blocked WHERE phoneE164 = :phone")
    suspend fun toggleBlock(phone: String)

    /** Block-state lookup for the inbound message path. Normalizes a
     *  device-qualified `accountId.N` address to the bare accountId so it
     *  matches a contact row keyed by the bare accountId. */
    @Query("SELECT blocked FROM contacts WHERE accountId = CASE WHEN instr(:accountId, '.') > 0 THEN substr(:accountId, 1, instr(:accountId, '.') - 1) ELSE :accountId END LIMIT 1")
    suspend fun isBlocked(accountId: String): Boolean

    @Query("UPDATE contacts SET trustLevel = :level WHERE phoneE164 = :phone")
    suspend fun setTrustLevel(phone: String, level: Int)

    /**
     * Only updates an existing row: a phone with no contact row is not inserted.
     */
    @Query("UPDATE contacts SET accountId = :accountId, routingToken = :routingToken, hasApp = 1, lastSyncedAtMs = :syncedAt WHERE phoneE164 = :phone")
    suspend fun markMatched(phone: String, accountId: String, routingToken: String, syncedAt: Long)

    @Upsert
    suspend fun upsertAll(contacts: List<ContactEntity>)

    @Query("SELECT * FROM contacts")
    suspend fun all(): List<ContactEntity>
}
