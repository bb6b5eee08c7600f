/*
 * Keeps conversations and their messages in local storage through two DAOs, one for conversation
 * rows and one for message rows. A 1:1 conversation uses the peer account id as its id. A group
 * uses a generated or received id and keeps its members as a comma-joined CSV string, which the
 * member methods split, change and join again. Every message insert writes the message row first
 * and then refreshes the conversation's preview, timestamp and unread count; only insertIncoming
 * adds to unread. Reactions and poll votes live as JSON text on the message row and are changed by
 * reading, editing and rewriting the whole string.
 */
package com.solrafen.messenger.core.messaging

import com.solrafen.messenger.core.storage.dao.ConversationDao
import com.solrafen.messenger.core.storage.dao.MessageDao
import com.solrafen.messenger.core.storage.entities.ConversationEntity
import com.solrafen.messenger.core.storage.entities.MessageEntity
import com.solrafen.messenger.core.storage.entities.MessageStatus
import com.solrafen.messenger.core.storage.entities.MessageType
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString

/**
 * Read/write local conversations and messages.
 */
class ConversationRepository(
    private val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
) {
    /** Reactive list of all conversations. */
    fun streamConversations(): Flow<List<ConversationEntity>> = conversationDao.streamAll()

    /** Reactive list of secret conversations. */
    fun streamSecretConversations(): Flow<List<ConversationEntity>> = conversationDao.streamSecret()

    /**
     * Emits this conversation's messages as the DAO query defines them; the id is the peer account
     * id for 1:1 chats or the group id.
     */
    fun streamMessages(conversationId: String): Flow<List<MessageEntity>> =
        messageDao.streamForConversation(conversationId)

    /**
     * Creates a new group row and returns its id; the caller is a member only if it is in
     * memberAccountIds, and an empty list stores an empty CSV.
     */
    suspend fun createGroup(name: String, memberAccountIds: List<String>): String {
        // The first 16 characters of a UUID string include its first hyphen, giving ids like
        // "g_1b4e28ba-2fa1-11".
        val groupId = "g_${java.util.UUID.randomUUID().toString().take(16)}"
        val now = System.currentTimeMillis()
        // The CSV format must stay comma-joined because ensureGroup, addGroupMember and
        // removeGroupMember all split on ",".
        val csv = memberAccountIds.joinToString(",")
        val group = ConversationEntity(
            id = groupId,
            peerAccountId = "", // Groups use id as key, no single peer
            peerDisplayName = name,
            peerPublicKeyHex = "",
            createdAtMs = now,
            lastMessageAtMs = now,
            isGroup = true,
            memberAccountIdsCsv = csv,
        )
        conversationDao.upsert(group)
        return groupId
    }

    /**
     * Ensure group exists or add member to it. Used when receiving group messages for the first time.
     *
     * A new group is created with [senderAccountId] as its only member; [isOpenRoom] and
     * [ownerAccountId] are stored only at that point. For an existing group the sender is
     * added to the member list if missing.
     */
    suspend fun ensureGroup(
        groupId: String,
        groupName: String?,
        senderAccountId: String,
        isOpenRoom: Boolean = false,
        ownerAccountId: String? = null,
    ): String {
        // Whether a row exists decides between creating the group from this one sender and merging
        // the sender into the stored member list.
        val existing = conversationDao.byId(groupId)
        if (existing == null) {
            val now = System.currentTimeMillis()
            // With no name the label falls back to the first 12 characters of the id, e.g.
            // "g_1b4e28ba-2fa1-11" becomes "g_1b4e28ba-2".
            conversationDao.upsert(
                ConversationEntity(
                    id = groupId,
                    peerAccountId = "",
                    peerDisplayName = groupName ?: groupId.take(12),
                    peerPublicKeyHex = "",
                    createdAtMs = now,
                    lastMessageAtMs = now,
                    isGroup = true,
                    memberAccountIdsCsv = senderAccountId,
                    isPublicOpenRoom = isOpenRoom,
                    ownerAccountId = ownerAccountId,
                )
            )
        } else {
            // Add sender to member list if not present
            val members = existing.memberAccountIdsCsv.orEmpty()
                .split(",").filter { it.isNotBlank() }.toMutableSet()
            // The row is rewritten only when the sender is new, so repeat messages from known
            // members cost no write. The set keeps insertion order, so "a,b" plus sender "c" is
            // stored as "a,b,c".
            if (senderAccountId !in members) {
                members.add(senderAccountId)
                conversationDao.upsert(
                    existing.copy(memberAccountIdsCsv = members.joinToString(","))
                )
            }
        }
        return groupId
    }

    /** Ensure a 1:1 conversation exists for this peer. Idempotent. */
    suspend fun ensureConversation(
        peerAccountId: String,
        peerDisplayName: String?,
    ): String {
        // An existing row is returned untouched, so a newer peerDisplayName is not applied here;
        // use renameConversation for that.
        if (conversationDao.byId(peerAccountId) != null) return peerAccountId
        val now = System.currentTimeMillis()
        conversationDao.upsert(
            ConversationEntity(
                id = peerAccountId,
                peerAccountId = peerAccountId,
                peerDisplayName = peerDisplayName ?: peerAccountId,
                peerPublicKeyHex = "",
                createdAtMs = now,
                lastMessageAtMs = now,
            )
        )
        return peerAccountId
    }

    suspend fun conversation(id: String): ConversationEntity? = conversationDao.byId(id)

    /**
     * Stores the token on the conversation row through the DAO; nothing else in this class reads
     * it.
     */
    suspend fun cacheRoutingToken(conversationId: String, routingToken: String) {
        conversationDao.updateRoutingToken(conversationId, routingToken)
    }

    /**
     * Messages go first, then the conversation row, as two separate DAO calls with no transaction
     * around them here.
     */
    suspend fun deleteConversation(conversationId: String) {
        messageDao.deleteForConversation(conversationId)
        conversationDao.deleteById(conversationId)
    }

    /** IDs of every peer we still have a local 1:1 conversation with. */
    suspend fun listLocalDirectPeerIds(): List<String> =
        conversationDao.listDirectPeerIds()

    /**
     * Deletes every local 1:1 conversation together with its messages.
     */
    suspend fun wipeAllDirectConversations() {
        // This loop relies on a 1:1 conversation's id equalling its peer id, as ensureConversation
        // sets it. It must run before the bulk delete, because after that the peer ids can no
        // longer be listed.
        for (peerId in conversationDao.listDirectPeerIds()) {
            messageDao.deleteForConversation(peerId)
        }
        conversationDao.deleteAllDirectConversations()
    }

    suspend fun deleteMessage(messageId: String) {
        messageDao.deleteById(messageId)
    }

    /**
     * Clears the conversation's unread counter; markReadByPeer below instead updates a single
     * message's read-by-peer state.
     */
    suspend fun markRead(conversationId: String) {
        conversationDao.clearUnread(conversationId)
    }

    suspend fun markReadByPeer(messageId: String) {
        messageDao.markReadByPeer(messageId)
    }


    suspend fun messageById(messageId: String): MessageEntity? {
        return messageDao.byId(messageId)
    }

    suspend fun toggleStar(messageId: String) {
        messageDao.toggleStar(messageId)
    }

    suspend fun editMessageBody(messageId: String, newBody: String) {
        messageDao.updateBody(messageId, newBody)
    }

    /**
     * Adds [accountId] (trimmed) to the group's member set. Blank values drop out of the CSV.
     * No-op if the conversation does not exist.
     */
    suspend fun addGroupMember(groupId: String, accountId: String) {
        // Unlike ensureGroup this always writes. The set drops duplicates, so "a,b" plus " b "
        // stays "a,b".
        val conv = conversationDao.byId(groupId) ?: return
        val current = conv.memberAccountIdsCsv.orEmpty()
            .split(",").filter { it.isNotBlank() }.toMutableSet()
        current.add(accountId.trim())
        conversationDao.updateGroupMembers(groupId, current.joinToString(","))
    }

    /**
     * Removes [accountId] from the group's member set. Mirror of [addGroupMember].
     * No-op if the conversation does not exist. Non-members removed silently.
     */
    suspend fun removeGroupMember(groupId: String, accountId: String) {
        // The match is exact with no trimming, and order is kept: removing "b" from "a,b,c" gives
        // "a,c", and removing the last member stores an empty string.
        val conv = conversationDao.byId(groupId) ?: return
        val remaining = conv.memberAccountIdsCsv.orEmpty()
            .split(",").filter { it.isNotBlank() && it != accountId }
        conversationDao.updateGroupMembers(groupId, remaining.joinToString(","))
    }

    suspend fun renameConversation(id: String, name: String) {
        conversationDao.updateName(id, name)
    }

    suspend fun toggleReaction(messageId: String, emoji: String, fromAccountId: String) {
        // Missing messages are ignored. If the stored JSON fails to parse, the list is treated as
        // empty, so the next write replaces it with just this toggle.
        val msg = messageDao.byId(messageId) ?: return
        val current = msg.reactionsJson?.let { runCatching { parseReactions(it) }.getOrDefault(emptyList()) } ?: emptyList()
        
        // 실제 리액션 한 쌍 (emoji + from)이 이미 있으면 토글 오프, 없으면 추가.
        // `from == fromAccountId` 조건을 같이 걸어서 "내가 찍은 리액션" 인지를 정확히 판정.
        val existing = current.firstOrNull { it.emoji == emoji && it.from == fromAccountId }

        // List minus an element removes the first equal entry, and data-class equality compares
        // both emoji and from. For example, [(👍,A),(👍,B)] toggled by A becomes [(👍,B)].
        val next = if (existing != null) {
            // 내 리액션 제거 — 같은 emoji 의 다른 사람 리액션은 보존.
            current - existing
        } else {
            // 내 리액션 추가 — 다른 사람의 같은 emoji 리액션이 이미 있어도
            // 덮어쓰지 않고 누적.
            current + Reaction(emoji, fromAccountId)
        }
        
        // An empty list encodes to null, so removing the last reaction clears reactionsJson
        // instead of storing "[]".
        val json = encodeReactions(next)
        messageDao.updateReactions(messageId, json)
    }

    /**
     * One reaction entry; equality over both fields is what lets toggleReaction find and remove
     * exactly one user's reaction.
     */
    data class Reaction(val emoji: String, val from: String)

    /**
     * Reads only the flat shape encodeReactions writes. It splits entries on "},", then key/value
     * pairs on "," and ":", then strips quotes. For example, [{"emoji":"👍","from":"A"}] gives
     * Reaction("👍","A"). An entry missing either key is skipped. A pair without ":" throws on
     * kv[1], which toggleReaction's runCatching turns into an empty list.
     */
    fun parseReactions(json: String): List<Reaction> {
        // Minimal hand-rolled parser for the format written by encodeReactions.
        if (json.isBlank()) return emptyList()
        val list = mutableListOf<Reaction>()
        /**
         * removeSurrounding strips the brackets only when both are present; otherwise the string
         * is left whole.
         */
        val cleaned = json.removeSurrounding("[", "]")
        cleaned.split("},").map { it.removePrefix("{").removeSuffix("}").trim() }.forEach { entry ->
            if (entry.isBlank()) return@forEach
            val parts = entry.split(",").associate { 
                val kv = it.split(":")
                val k = kv[0].trim().removeSurrounding("\"")
                val v = kv[1].trim().removeSurrounding("\"")
                k to v
            }
            val e = parts["emoji" ] ?: return@forEach
            val f = parts["from" ] ?: return@forEach
            list.add(Reaction(e, f))
        }
        return list
    }

    /**
     * Returns null for an empty list so the column is cleared. Values are written between quotes
     * exactly as given.
     */
    private fun encodeReactions(list: List<Reaction>): String? {
        if (list.isEmpty()) return null
        return list.joinToString(",", prefix = "[", postfix = "]") {
            "{\"emoji\":\"${it.emoji}\",\"from\":\"${it.from}\"}"
        }
    }

    fun streamStarred(): Flow<List<MessageEntity>> = messageDao.streamStarred()

    fun searchMessages(query: String): Flow<List<MessageEntity>> {
        // Removes every "%" from the user's text and wraps it in "%" wildcards for a contains
        // match, e.g. "50%" becomes "%50%". An empty query becomes "%%".
        val safeQuery = "%${query.replace("%", "")}%"
        return messageDao.streamSearch(safeQuery)
    }

    /**
     * Same pattern building as searchMessages, applied to the conversation search query.
     */
    fun searchConversations(query: String): Flow<List<ConversationEntity>> {
        val safeQuery = "%${query.replace("%", "")}%"
        return conversationDao.streamSearch(safeQuery)
    }

    suspend fun toggleMute(conversationId: String) {
        conversationDao.toggleMute(conversationId)
    }

    /**
     * Writes the CSV exactly as given, with none of the splitting, trimming or de-duplication of
     * addGroupMember.
     */
    suspend fun updateGroupMembers(conversationId: String, membersCsv: String) {
        conversationDao.updateGroupMembers(conversationId, membersCsv)
    }

    /**
     * A null hash is passed through to the DAO as is.
     */
    suspend fun setConversationPassword(id: String, hash: String?) {
        conversationDao.updatePassword(id, hash)
    }

    suspend fun setConversationSecret(id: String, isSecret: Boolean) {
        conversationDao.updateSecretStatus(id, isSecret)
    }

    suspend fun setConversationChannel(id: String, isChannel: Boolean) {
        conversationDao.updateChannelStatus(id, isChannel)
    }

    /**
     * Passes zero for addUnread, so setting a preview never changes the unread count.
     */
    suspend fun updatePreview(conversationId: String, preview: String, ts: Long) {
        conversationDao.updatePreview(conversationId, preview, ts, addUnread = 0)
    }

    /**
     * Records an outgoing message as PENDING before it is sent; the caller owns msgId and later
     * moves it on with setMessageStatus.
     */
    suspend fun insertPending(
        msgId: String,
        conversationId: String,
        ownAccountId: String,
        body: String,
        timestampMs: Long,
        type: MessageType,
        attachmentBase64: String?,
        replyToId: String?,
        replyToPreview: String?,
        attachmentDurationMs: Int? = null,
        paymentAmountMicroGene: Long? = null,
        locationLat: Double? = null,
        locationLng: Double? = null,
        expiresAtMs: Long? = null,
        fileName: String? = null,
        fileMimeType: String? = null,
        fileSize: Long? = null,
        fileCostMicroGene: Long? = null,
        fileTransferStatus: String? = null,
        pollQuestion: String? = null,
        pollOptionsJson: String? = null,
    ) {
        messageDao.upsert(
            MessageEntity(
                id = msgId,
                conversationId = conversationId,
                senderAccountId = ownAccountId,
                body = body,
                timestampMs = timestampMs,
                status = MessageStatus.PENDING,
                isOutgoing = true,
                type = type,
                attachmentBase64 = attachmentBase64,
                replyToId = replyToId,
                replyToPreview = replyToPreview,
                attachmentDurationMs = attachmentDurationMs,
                paymentAmountMicroGene = paymentAmountMicroGene,
                locationLat = locationLat,
                locationLng = locationLng,
                expiresAtMs = expiresAtMs,
                fileName = fileName,
                fileMimeType = fileMimeType,
                fileSize = fileSize,
                fileCostMicroGene = fileCostMicroGene,
                fileTransferStatus = fileTransferStatus,
                pollQuestion = pollQuestion,
                pollOptionsJson = pollOptionsJson,
            )
        )
        // The preview timestamp is the message's own timestampMs, not the current time, so the
        // conversation's last-message time follows the message.
        conversationDao.updatePreview(conversationId, previewFor(type, body, paymentAmountMicroGene, fileName), timestampMs, addUnread = 0)
    }

    suspend fun setMessageStatus(messageId: String, status: MessageStatus) {
        messageDao.setStatus(messageId, status)
    }

    /**
     * 수신 확인(receipt)이 가리키는 [receiptForMessageId] 메시지를 찾아서, 같은 conv 내
     * 우리 발신 메시지 중 timestamp ≤ 해당 메시지인 것들을 DELIVERED 로 올린다.
     *
     * 참조된 메시지가 로컬에 없으면 그 id 하나만 setStatus(DELIVERED) 로 폴백.
     */
    suspend fun markDeliveredByReceiptId(receiptForMessageId: String) {
        // Only the referenced message's conversation and timestamp define the range, so a receipt
        // for one message also marks every earlier outgoing message in that conversation.
        val ref = messageDao.getMessage(receiptForMessageId)
        if (ref != null) {
            messageDao.markOutgoingDeliveredUpTo(
                convId = ref.conversationId,
                ts = ref.timestampMs,
                status = MessageStatus.DELIVERED,
            )
        } else {
            // The fallback touches only that one id.
            messageDao.setStatus(receiptForMessageId, MessageStatus.DELIVERED)
        }
    }

    suspend fun setFileTransferStatus(messageId: String, status: String?) {
        messageDao.updateFileTransferStatus(messageId, status)
    }

    suspend fun incrementFileViewCount(messageId: String) {
        messageDao.incrementViewCount(messageId)
    }

    suspend fun setTranslatedBody(messageId: String, text: String) {
        messageDao.updateTranslatedBody(messageId, text)
    }

    /**
     * Stores the text straight as SENT with a fresh full UUID and default type. The preview is the
     * raw text, not previewFor.
     */
    suspend fun sendLocal(conversationId: String, ownAccountId: String, text: String): String {
        val now = System.currentTimeMillis()
        val idStr = java.util.UUID.randomUUID().toString()
        messageDao.upsert(
            MessageEntity(
                id = idStr,
                conversationId = conversationId,
                senderAccountId = ownAccountId,
                body = text,
                timestampMs = now,
                status = MessageStatus.SENT,
                isOutgoing = true,
            )
        )
        conversationDao.updatePreview(conversationId, text, now, addUnread = 0)
        return idStr
    }

    suspend fun insertIncoming(
        conversationId: String,
        senderAccountId: String,
        body: String,
        timestampMs: Long,
        type: MessageType,
        attachmentBase64: String?,
        replyToId: String?,
        replyToPreview: String?,
        attachmentDurationMs: Int? = null,
        paymentAmountMicroGene: Long? = null,
        locationLat: Double? = null,
        locationLng: Double? = null,
        expiresAtMs: Long? = null,
        fileName: String? = null,
        fileMimeType: String? = null,
        fileSize: Long? = null,
        fileCostMicroGene: Long? = null,
        fileTransferStatus: String? = null,
        senderMessageId: String? = null,
        pollQuestion: String? = null,
        pollOptionsJson: String? = null,
    ): String {
        // Reusing the sender's id makes a redelivered message overwrite its own row. Without one,
        // a random UUID is used, so duplicates can't be detected and each copy counts as unread.
        val idStr = senderMessageId ?: java.util.UUID.randomUUID().toString()
        // This must be checked before the upsert, because afterwards the row always exists and
        // every message would look redelivered.
        val redelivered = senderMessageId != null && messageDao.byId(idStr) != null
        messageDao.upsert(
            MessageEntity(
                id = idStr,
                conversationId = conversationId,
                senderAccountId = senderAccountId,
                body = body,
                timestampMs = timestampMs,
                status = MessageStatus.RECEIVED,
                isOutgoing = false,
                type = type,
                attachmentBase64 = attachmentBase64,
                replyToId = replyToId,
                replyToPreview = replyToPreview,
                attachmentDurationMs = attachmentDurationMs,
                paymentAmountMicroGene = paymentAmountMicroGene,
                locationLat = locationLat,
                locationLng = locationLng,
                expiresAtMs = expiresAtMs,
                fileName = fileName,
                fileMimeType = fileMimeType,
                fileSize = fileSize,
                fileCostMicroGene = fileCostMicroGene,
                fileTransferStatus = fileTransferStatus,
                pollQuestion = pollQuestion,
                pollOptionsJson = pollOptionsJson,
            )
        )
        // Only incoming messages raise the unread count, and a redelivered one only once. Every
        // outgoing and local path passes 0.
        conversationDao.updatePreview(conversationId, previewFor(type, body, paymentAmountMicroGene, fileName), timestampMs, addUnread = if (redelivered) 0 else 1)
        // Returns the stored id, which is the sender's id when one was given.
        return idStr
    }

    /**
     * Builds the conversation-list preview text from the message type; only PAYMENT, FILE,
     * FILE_OFFER, EMOTICON and POLL use the message's own data.
     */
    private fun previewFor(
        type: MessageType,
        body: String,
        payment: Long?,
        fileName: String? = null,
    ): String = when (type) {
        MessageType.IMAGE   -> "📷 사진"
        MessageType.AUDIO   -> "🎤 음성 메시지"
        MessageType.PAYMENT -> {
            // Amounts are stored in millionths of a unit: 1_500_000 becomes 1.5, shown as
            // "1.500000". "%.6f" follows the default locale, so the decimal separator may differ.
            val gene = (payment ?: 0L).toDouble() / 1_000_000.0
            "💰 ${"%.6f".format(gene)} Gene 송금"
        }
        MessageType.LOCATION -> "📍 위치"
        MessageType.FILE    -> "📎 ${fileName ?: "파일"}"
        MessageType.FILE_OFFER -> "📂 파일 전송 요청: ${fileName ?: "파일"}"
        MessageType.FILE_ACCEPT -> "✅ 파일 전송 수락"
        MessageType.FILE_REJECT -> "❌ 파일 전송 거절"
        MessageType.EMOTICON -> "이모티콘: $body"
        MessageType.STICKER -> "스티커"
        MessageType.POLL -> "📊 투표: $body"
        else -> body
    }

    /**
     * Same as insertPending, but the row is stored directly as SENT, for messages already handed
     * off when they are recorded.
     */
    suspend fun insertOutgoing(
        msgId: String,
        conversationId: String,
        ownAccountId: String,
        body: String,
        timestampMs: Long,
        type: MessageType,
        attachmentBase64: String?,
        replyToId: String?,
        replyToPreview: String?,
        attachmentDurationMs: Int? = null,
        paymentAmountMicroGene: Long? = null,
        locationLat: Double? = null,
        locationLng: Double? = null,
        expiresAtMs: Long? = null,
        fileName: String? = null,
        fileMimeType: String? = null,
        fileSize: Long? = null,
        fileCostMicroGene: Long? = null,
        fileTransferStatus: String? = null,
        pollQuestion: String? = null,
        pollOptionsJson: String? = null,
    ) {
        messageDao.upsert(
            MessageEntity(
                id = msgId,
                conversationId = conversationId,
                senderAccountId = ownAccountId,
                body = body,
                timestampMs = timestampMs,
                status = MessageStatus.SENT,
                isOutgoing = true,
                type = type,
                attachmentBase64 = attachmentBase64,
                replyToId = replyToId,
                replyToPreview = replyToPreview,
                attachmentDurationMs = attachmentDurationMs,
                paymentAmountMicroGene = paymentAmountMicroGene,
                locationLat = locationLat,
                locationLng = locationLng,
                expiresAtMs = expiresAtMs,
                fileName = fileName,
                fileMimeType = fileMimeType,
                fileSize = fileSize,
                fileCostMicroGene = fileCostMicroGene,
                fileTransferStatus = fileTransferStatus,
                pollQuestion = pollQuestion,
                pollOptionsJson = pollOptionsJson,
            )
        )
        conversationDao.updatePreview(conversationId, previewFor(type, body, paymentAmountMicroGene, fileName), timestampMs, addUnread = 0)
    }

    suspend fun updatePeerStatusEmoji(conversationId: String, emoji: String?) {
        conversationDao.updatePeerStatusEmoji(conversationId, emoji)
    }

    suspend fun setDisappearTimer(conversationId: String, sec: Int?) {
        conversationDao.updateDisappearTimer(conversationId, sec)
    }

    /**
     * A null messageId and preview are passed through to the DAO together.
     */
    suspend fun setPinnedMessage(conversationId: String, messageId: String?, preview: String?) {
        conversationDao.setPin(conversationId, messageId, preview)
    }

    /**
     * Votes map each voter account to one option index. Choosing the same option again removes the
     * vote, and another option replaces it: {"A":1} becomes {} when A picks 1, or {"A":2} when A
     * picks 2.
     */
    suspend fun togglePollVote(pollMessageId: String, voterAccountId: String, optionIndex: Int) {
        val msg = messageDao.getMessage(pollMessageId) ?: return
        // Any decode failure falls back to an empty map, so earlier votes are dropped at the next
        // write.
        val votes = try {
            if (msg.pollVotesJson != null) {
                kotlinx.serialization.json.Json.decodeFromString<MutableMap<String, Int>>(msg.pollVotesJson)
            } else {
                mutableMapOf<String, Int>()
            }
        } catch (e: Throwable) {
            mutableMapOf<String, Int>()
        }
        
        if (votes[voterAccountId] == optionIndex) {
            votes.remove(voterAccountId)
        } else {
            votes[voterAccountId] = optionIndex
        }
        // An empty map encodes as "{}", not null, unlike reactions.
        val json = kotlinx.serialization.json.Json.encodeToString(votes)
        messageDao.updatePollVotes(pollMessageId, json)
    }


    /**
     * Passes the current time to the DAO and returns the Int that deleteExpired reports.
     */
    suspend fun sweepExpired(): Int = messageDao.deleteExpired(System.currentTimeMillis())
}
