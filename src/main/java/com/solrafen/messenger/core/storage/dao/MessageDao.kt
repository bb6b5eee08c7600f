/*
 * Persists chat messages through Room. Flows for a conversation's thread, starred messages, body
 * search and active-sender counts re-emit when the table changes, and suspend lookups and
 * single-column updates are keyed by message id. Delivery and read state are set by
 * markOutgoingDeliveredUpTo and markReadByPeer, which touch only outgoing rows. deleteExpired
 * removes rows whose expiresAtMs has passed and returns how many were removed.
 */
package com.solrafen.messenger.core.storage.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import com.solrafen.messenger.core.storage.entities.MessageEntity
import com.solrafen.messenger.core.storage.entities.MessageStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY timestampMs ASC")
    fun streamForConversation(conversationId: String): Flow<List<MessageEntity>>

    /**
     * Counts the own account too if it posted; the Flow re-emits whenever the messages
     * table changes.
     */
    @Query("SELECT COUNT(DISTINCT senderAccountId) FROM messages WHERE conversationId = :roomId AND timestampMs >= :sinceMs")
    fun countActiveSenders(roomId: String, sinceMs: Long): Flow<Int>

    @Query("SELECT * FROM messages WHERE starred = 1 ORDER BY timestampMs DESC")
    fun streamStarred(): Flow<List<MessageEntity>>

    /**
     * Substring match on body, newest first; an empty query matches every row whose body is not
     * null.
     */
    @Query("SELECT * FROM messages WHERE body LIKE '%' || :query || '%' ORDER BY timestampMs DESC")
    fun streamSearch(query: String): Flow<List<MessageEntity>>

    /**
     * Returns null when no row has the id; byId runs the same query.
     */
    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun getMessage(id: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun byId(id: String): MessageEntity?

    @Query("SELECT id FROM messages WHERE conversationId = :conversationId AND isOutgoing = 0 ORDER BY timestampMs DESC LIMIT 1")
    suspend fun lastIncomingId(conversationId: String): String?

    @Query("SELECT * FROM messages WHERE status = 'PENDING' ORDER BY timestampMs ASC")
    suspend fun pending(): List<MessageEntity>

    @Upsert
    suspend fun upsert(message: MessageEntity)

    @Update
    suspend fun update(message: MessageEntity)

    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun setStatus(id: String, status: MessageStatus)

    /**
     * Flips the stored 0/1 flag, so two calls restore the original value.
     */
    @Query("UPDATE messages SET starred = 1 - starred WHERE id = :id")
    suspend fun toggleStar(id: String)

    @Query("UPDATE messages SET translatedBody = :text WHERE id = :id")
    suspend fun updateTranslatedBody(id: String, text: String?)

    @Query("UPDATE messages SET body = :body WHERE id = :id")
    suspend fun updateBody(id: String, body: String?)

    @Query("UPDATE messages SET reactionsJson = :json WHERE id = :id")
    suspend fun updateReactions(id: String, json: String?)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Removes only this thread's messages; the conversation row itself is left in place.
     */
    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun deleteForConversation(conversationId: String)

    /** Bumps the view count for one-time media. */
    @Query("UPDATE messages SET fileViewCount = fileViewCount + 1 WHERE id = :id")
    suspend fun incrementViewCount(id: String)

    /** Sets [status] on own outgoing messages sent at or before [ts]. */
    @Query(
        "UPDATE messages SET status = :status " +
            "WHERE conversationId = :convId " +
            "AND isOutgoing = 1 " +
            "AND timestampMs <= :ts"
    )
    /**
     * Writes status on every matching outgoing row, whatever value it held before. With ts 1000,
     * rows stamped 900 and 1000 change, while a row at 1001 does not.
     */
    suspend fun markOutgoingDeliveredUpTo(convId: String, ts: Long, status: MessageStatus)

    /**
     * The isOutgoing guard means a read receipt naming an incoming message id changes nothing.
     */
    @Query("UPDATE messages SET readByPeer = 1 WHERE id = :id AND isOutgoing = 1")
    suspend fun markReadByPeer(id: String)

    /** Garbage-collect expired entries: where expiresAtMs <= now. */
    @Query("DELETE FROM messages WHERE expiresAtMs IS NOT NULL AND expiresAtMs <= :nowMs")
    suspend fun deleteExpired(nowMs: Long): Int

    /**
     * A null json clears the stored votes; an unknown id changes nothing.
     */
    @Query("UPDATE messages SET pollVotesJson = :json WHERE id = :id")
    suspend fun updatePollVotes(id: String, json: String?)

    /** Single-column update of the file-transfer status. */
    @Query("UPDATE messages SET fileTransferStatus = :status WHERE id = :id")
    suspend fun updateFileTransferStatus(id: String, status: String?)
}
