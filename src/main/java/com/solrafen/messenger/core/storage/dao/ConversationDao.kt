/*
 * Reads and writes conversation rows through Room. The three stream queries return Flows that Room
 * re-emits when the conversations table changes, while each suspend update changes a fixed set of
 * columns on the row with the given id. Secret rows are listed only through streamSecret. Direct
 * rows are those with null groupMembers and isChannel 0, the predicate shared by the bulk delete
 * and the id listing. An update naming an id with no row changes nothing and reports nothing.
 */
package com.solrafen.messenger.core.storage.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.solrafen.messenger.core.storage.entities.ConversationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    /**
     * Secret rows never appear here; pinned rows come first, then newest activity.
     */
    @Query("SELECT * FROM conversations WHERE isSecret = 0 ORDER BY pinned DESC, lastMessageAtMs DESC")
    fun streamAll(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE isSecret = 1 ORDER BY lastMessageAtMs DESC")
    fun streamSecret(): Flow<List<ConversationEntity>>

    /**
     * Matches the query as a substring of either the name or the id, so an empty query returns
     * every non-secret row, in the same order as streamAll.
     */
    @Query("SELECT * FROM conversations WHERE isSecret = 0 AND (displayName LIKE '%' || :query || '%' OR id LIKE '%' || :query || '%') ORDER BY pinned DESC, lastMessageAtMs DESC")
    fun streamSearch(query: String): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE id = :id LIMIT 1")
    suspend fun byId(id: String): ConversationEntity?

    @Upsert
    suspend fun upsert(conversation: ConversationEntity)

    @Query("UPDATE conversations SET displayName = :name WHERE id = :id")
    suspend fun updateName(id: String, name: String)

    /**
     * Each call flips pinned and overwrites both pinned-message fields, so the same call pins a
     * row at 0 and unpins one at 1. The flip with 1 - pinned relies on the Boolean being stored as
     * 0 or 1.
     */
    @Query("UPDATE conversations SET pinned = 1 - pinned, pinnedMessageId = :messageId, pinnedMessagePreview = :preview WHERE id = :id")
    suspend fun setPin(id: String, messageId: String?, preview: String?)

    @Query("UPDATE conversations SET muted = 1 - muted WHERE id = :id")
    suspend fun toggleMute(id: String)

    @Query("UPDATE conversations SET disappearTimerSec = :sec WHERE id = :id")
    suspend fun updateDisappearTimer(id: String, sec: Int?)

    @Query("UPDATE conversations SET isSecret = :isSecret WHERE id = :id")
    suspend fun updateSecretStatus(id: String, isSecret: Boolean)

    @Query("UPDATE conversations SET isChannel = :isChannel WHERE id = :id")
    suspend fun updateChannelStatus(id: String, isChannel: Boolean)

    @Query("UPDATE conversations SET password = :hash WHERE id = :id")
    suspend fun updatePassword(id: String, hash: String?)

    @Query("UPDATE conversations SET groupMembers = :csv WHERE id = :id")
    suspend fun updateGroupMembers(id: String, csv: String?)

    @Query("UPDATE conversations SET routingToken = :routingToken WHERE id = :id")
    suspend fun updateRoutingToken(id: String, routingToken: String?)

    /**
     * Adds to unread rather than setting it: a row at 3 with addUnread 2 ends at 5, and passing 0
     * keeps the count while still moving the preview and timestamp.
     */
    @Query("UPDATE conversations SET lastPreview = :preview, lastMessageAtMs = :ts, unread = unread + :addUnread WHERE id = :id")
    suspend fun updatePreview(id: String, preview: String?, ts: Long, addUnread: Int)

    @Query("UPDATE conversations SET unread = 0 WHERE id = :id")
    suspend fun clearUnread(id: String)

    /** Mirrors the peer's status emoji onto the DM row. */
    @Query("UPDATE conversations SET peerStatusEmoji = :emoji WHERE id = :id")
    suspend fun updatePeerStatusEmoji(id: String, emoji: String?)

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteById(id: String)

    /** Drops every direct (non-group, non-channel) conversation row. */
    @Query("DELETE FROM conversations WHERE groupMembers IS NULL AND isChannel = 0")
    suspend fun deleteAllDirectConversations()

    @Query("SELECT id FROM conversations WHERE groupMembers IS NULL AND isChannel = 0")
    suspend fun listDirectPeerIds(): List<String>
}
