/*
 * Stores stickers keyed by code: a Flow lists them oldest first, upsert adds or replaces, and both
 * lookup and delete match on code.
 */
package com.solrafen.messenger.core.storage.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.solrafen.messenger.core.storage.entities.StickerEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StickerDao {
    /**
     * Oldest first; ties fall back to name.
     */
    @Query("SELECT * FROM stickers ORDER BY createdAtMs ASC, name ASC")
    fun getAllStickersFlow(): Flow<List<StickerEntity>>

    @Upsert
    suspend fun upsert(sticker: StickerEntity)

    /**
     * The parameter named id is compared with the code column.
     */
    @Query("DELETE FROM stickers WHERE code = :id")
    suspend fun delete(id: String)

    @Query("SELECT * FROM stickers WHERE code = :code LIMIT 1")
    suspend fun getByCode(code: String): StickerEntity?
}
