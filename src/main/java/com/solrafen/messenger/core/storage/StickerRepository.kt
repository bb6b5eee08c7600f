/*
 * Passes sticker reads and writes straight to the sticker DAO. The screen collects the list as a
 * Flow, and additions build a StickerEntity from the caller's strings.
 */
package com.solrafen.messenger.core.storage

import com.solrafen.messenger.core.storage.dao.StickerDao
import com.solrafen.messenger.core.storage.entities.StickerEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * The user's stickers. A sticker is sent and looked up by its code (":name:").
 */
@Singleton
class StickerRepository @Inject constructor(private val stickerDao: StickerDao) {

    fun getAllStickersFlow(): Flow<List<StickerEntity>> = stickerDao.getAllStickersFlow()

    /**
     * Builds the entity from the four strings as given, with no checks here.
     */
    suspend fun addSticker(id: String, name: String, pngBase64: String, sourceUri: String) {
        stickerDao.upsert(StickerEntity(id = id, code = name, imageBase64 = pngBase64, name = sourceUri))
    }
}
