/*
 * Ties registration, key sessions, transport choice and local storage into the app's single
 * messaging entry point. kickstart must succeed before anything else: it registers, marks the
 * facade ready, and starts the background loops on signalingScope only once. Crypto state is built
 * lazily, once, behind a mutex, and every send and receive path shares it. Outgoing messages are
 * stored as pending through ConversationRepository, wrapped into a MessagePayload and handed to
 * deliver, which picks sealed relay, signaling socket or plain relay. Incoming plaintext from
 * either transport goes through receive. There, control payloads change existing rows, and
 * everything else becomes a new stored message with rewards, a receipt and a notification.
 */
package com.solrafen.messenger.bootstrap

import android.app.Application
import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import com.solrafen.messenger.contacts.ContactsRepository
import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.crypto.SessionEncryptor
import com.solrafen.messenger.core.crypto.SignalStore
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.messaging.MessageReceiver
import com.solrafen.messenger.core.messaging.MessageSender
import com.solrafen.messenger.core.network.CoinHttpClient
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.core.network.PreKeyHttpClient
import com.solrafen.messenger.core.network.RelayClient
import com.solrafen.messenger.core.network.SignalingClient
import com.solrafen.messenger.core.storage.dao.MessageDao
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao
import com.solrafen.messenger.core.storage.dao.SignalKeyDao
import com.solrafen.messenger.core.storage.entities.MessageStatus
import com.solrafen.messenger.core.storage.entities.MessageType
import com.solrafen.messenger.network.GeminiClient
import com.solrafen.messenger.notify.Notifications
import com.solrafen.messenger.shared.CoinTransferRequest
import com.solrafen.messenger.shared.MessagePayload
import com.solrafen.messenger.shared.SignalingMessage
import com.solrafen.messenger.shared.canonicalTransferPayload
import com.solrafen.messenger.token.MiningEngine
import com.solrafen.messenger.ui.common.HashUtils
import com.solrafen.messenger.update.AppUpdateManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.signal.libsignal.metadata.SealedSessionCipher
import org.signal.libsignal.metadata.certificate.CertificateValidator
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator

/**
 * The one door to messaging: registration and readiness, the signaling socket, sending every kind
 * of message (sealed sender over the relay when the account holds a certificate, otherwise the
 * signaling socket while connected, else the relay), and receiving from both.
 */
@Singleton
class MessagingFacade @Inject constructor(
    internal val app: Application,
    private val identityRepo: IdentityRepository,
    private val signalKeyDao: SignalKeyDao,
    private val preKeyHttp: PreKeyHttpClient,
    private val relayClient: RelayClient,
    internal val messageDao: MessageDao,
    internal val convRepo: ConversationRepository,
    private val bootstrap: BootstrapManager,
    private val identityHttp: IdentityHttpClient,
    private val signalingClient: SignalingClient,
    internal val mining: MiningEngine,
    private val contactsRepo: ContactsRepository,
    private val ownIdentityDao: OwnIdentityDao,
    private val coinHttp: CoinHttpClient,
    internal val appUpdateManager: AppUpdateManager,
    private val geminiClient: GeminiClient,
) {
    /** A reply's target as the input bar shows it. */
    data class ReplyTarget(val id: String, val preview: String)

    /** A peer typing (or stopping) in a conversation; a 1:1 conversation's id is the peer's id. */
    data class TypingEvent(val conversationId: String, val typing: Boolean)

    /**
     * Holds the lazily built Signal store, its encryptor and the sender and receiver built on it,
     * so all of them share one key store.
     */
    private class Crypto(val store: SignalStore, val encryptor: SessionEncryptor, val sender: MessageSender, val receiver: MessageReceiver)

    /**
     * ignoreUnknownKeys lets payloads that carry fields this build does not know still decode;
     * encodeDefaults writes every field, including ones left at their default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val stringList = ListSerializer(String.serializer())
    private val prefs get() = app.getSharedPreferences("messaging_facade", Context.MODE_PRIVATE)

    /**
     * SupervisorJob keeps one failed loop or collector from cancelling the others, and the IO
     * dispatcher runs the network and database work.
     */
    internal val signalingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The extra buffer of 64 lets up to 64 typing events queue while collectors lag, before
     * emitters have to suspend.
     */
    internal val _typingFromPeers = MutableSharedFlow<TypingEvent>(extraBufferCapacity = 64)
    val typingFromPeers: SharedFlow<TypingEvent> = _typingFromPeers.asSharedFlow()

    /** (conversation id, sender account id, body) of each message received. */
    internal val _newIncomingMessages = MutableSharedFlow<Triple<String, String, String>>(extraBufferCapacity = 64)
    val newIncomingMessages: SharedFlow<Triple<String, String, String>> = _newIncomingMessages.asSharedFlow()

    /** Open room id → (member account id → when it was last seen, ms). */
    private val _openRoomPresence = MutableStateFlow<Map<String, Map<String, Long>>>(emptyMap())
    val openRoomPresence: StateFlow<Map<String, Map<String, Long>>> = _openRoomPresence.asStateFlow()

    /**
     * Becomes true only after kickstart has registered the account and finished the ready step,
     * and it is never reset.
     */
    private val ready = MutableStateFlow(false)
    /**
     * Guards the launch of the signaling connection, collector and loops, so repeated kickstart
     * calls never start them twice.
     */
    private val loopsStarted = AtomicBoolean(false)
    private val cryptoMutex = Mutex()
    /**
     * Volatile so the lock-free fast path in crypto() sees an instance published by another
     * thread.
     */
    @Volatile private var crypto: Crypto? = null
    /**
     * Open room id → highest message id seen so far. It lives in memory only, so after a restart
     * each room is fetched again from 0.
     */
    private val openRoomCursor = ConcurrentHashMap<String, Long>()
    /**
     * Conversation id → last incoming message id a read receipt was sent for, so the same receipt
     * is not sent twice.
     */
    private val lastReadReceipt = ConcurrentHashMap<String, String>()

    /** Sealed sender on the relay; off sends identified messages. */
    var useSealedSender: Boolean
        get() = prefs.getBoolean("use_sealed_sender", true)
        set(value) = prefs.edit { putBoolean("use_sealed_sender", value) }

    // ── Readiness ────────────────────────────────────────────────────────────────────────────

    suspend fun isFirstLaunch(): Boolean = bootstrap.isFirstLaunch()

    fun isReady(): Flow<Boolean> = ready

    fun isSignalingConnected(): Flow<Boolean> = signalingClient.isConnected

    suspend fun getOwnAccountId(): String = identityRepo.bootstrap().accountId

    /**
     * Registers when needed (with [invite]), then connects signaling and starts the open-room
     * presence and update-check loops once. Throws when registration fails.
     */
    suspend fun kickstart(invite: String? = null) {
        // getOrThrow turns a failed registration into an exception, so nothing below runs and
        // ready stays false.
        val accountId = bootstrap.ensureBootstrapped(invite).getOrThrow()
        mining.ensureWallet()
        mining.applyWelcomeBonusIfFirstTime()
        EnsureReadyStep(this, identityRepo.bootstrap()).run()
        ready.value = true
        // compareAndSet lets only the first successful call through. Later calls still refresh the
        // wallet and readiness above, but start nothing new.
        if (!loopsStarted.compareAndSet(false, true)) return
        // The filter's verdict is based on the current connection state, so an already connected
        // socket is not connected again here.
        if (ConnectSignalingEnabledFilter()(signalingClient.isConnected.value)) {
            signalingClient.connect(accountId, signalingScope)
        }
        // The collector receives signalingScope as well, so the work it starts shares the
        // supervisor job and the IO dispatcher.
        signalingScope.launch { signalingClient.incoming.collect(ConnectSignalingCollector(this@MessagingFacade, signalingScope)) }
        signalingScope.launch { pingOpenRooms() }
        signalingScope.launch { runOtaChecks() }
    }

    /** Opens a 1:1 conversation with every other account the server lists (development servers). */
    internal suspend fun autoCreateDevConversations(ownAccountId: String) {
        // A failure to list peers is logged and treated as an empty list, so it never breaks
        // startup.
        runCatching { identityHttp.listDevPeers() }
            .onFailure { Log.w(TAG, "dev peers unavailable: ${it.message}") }
            .getOrNull()?.filter { it.accountId != ownAccountId }?.forEach { peer ->
                convRepo.ensureConversation(peer.accountId, peer.accountId.take(8))
                // Caching each peer's routing token lets later sends pass it to the encryptor
                // through the conversation row.
                convRepo.cacheRoutingToken(peer.accountId, peer.routingToken)
            }
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second check
     * inside the mutex stops two callers from each building a store.
     */
    private suspend fun crypto(): Crypto = crypto ?: cryptoMutex.withLock {
        crypto ?: run {
            val identity = identityRepo.bootstrap()
            val store = SignalStore(signalKeyDao, identity.identityKeyPair, identity.registrationId)
            val encryptor = SessionEncryptor(store)
            // The lambda opens sealed-sender envelopes. It needs the trust root stored with the
            // own identity to validate the sender certificate, and returns the sender's UUID and
            // the padded plaintext.
            val receiver = MessageReceiver(encryptor, relayClient, convRepo, identity.routingToken) { bytes, ts ->
                val trustRoot = ownIdentityDao.get()?.trustRootPubBytes ?: error("no trust root for sealed sender")
                // Device id 1 matches the SignalProtocolAddress device used everywhere else in
                // this class.
                val result = SealedSessionCipher(store, MessageSender.accountIdToUuid(identity.accountId), identity.accountId, 1)
                    .decrypt(CertificateValidator(ECPublicKey(trustRoot)), bytes, ts)
                result.senderUuid to result.paddedMessage
            }
            Crypto(store, encryptor, MessageSender(encryptor, store, preKeyHttp, relayClient, identityHttp), receiver)
                .also { crypto = it }
        }
    }

    // ── Receiving ────────────────────────────────────────────────────────────────────────────

    /** Pulls this account's relay queue and stores what it holds. */
    suspend fun pollIncoming() {
        // Before the server has registered the account there is no queue to poll, so this returns
        // without building crypto.
        if (!identityRepo.bootstrap().registeredOnServer) return
        crypto().receiver.pollAndProcess(null) { sender, plaintext, ts -> receive(sender, plaintext, ts, viaSignaling = false) }
    }

    /** A Dm that arrived over the signaling socket. */
    internal suspend fun processDm(dm: SignalingMessage.Dm) {
        runCatching {
            val c = crypto()
            val peer = SignalProtocolAddress(dm.from, 1)
            // Type 3 is libsignal's pre-key message type, which sets up a new session; every other
            // type is decrypted as a message on an existing session.
            val plaintext = if (dm.ciphertextType == 3) c.encryptor.decryptPreKey(peer, b64d(dm.ciphertext))
            else c.encryptor.decryptSignal(peer, b64d(dm.ciphertext))
            receive(dm.from, plaintext, dm.timestampMs, viaSignaling = true)
        }.onFailure { Log.w(TAG, "Dm from ${dm.from} dropped: ${it.message}") }
    }

    /**
     * Decodes before the block check, so a malformed payload throws here. Control payloads return
     * early; anything else becomes a stored message, then a receipt and a notification follow.
     */
    private suspend fun receive(sender: String, plaintext: ByteArray, timestampMs: Long, viaSignaling: Boolean) {
        val p = json.decodeFromString(MessagePayload.serializer(), String(plaintext, Charsets.UTF_8))
        if (contactsRepo.isBlocked(sender)) return
        val own = getOwnAccountId()
        when {
            // The order of the branches matters. A payload carrying a receipt id is treated as a
            // receipt even when a reaction or edit id is also set, and only type "read" marks it
            // read; any other type marks it delivered.
            p.type == "status_update" -> { convRepo.updatePeerStatusEmoji(sender, p.body); return }
            p.receiptForMessageId != null -> {
                if (p.type == "read") convRepo.markReadByPeer(p.receiptForMessageId)
                else convRepo.markDeliveredByReceiptId(p.receiptForMessageId)
                return
            }
            p.reactionForMessageId != null -> { convRepo.toggleReaction(p.reactionForMessageId, p.reactionEmoji.orEmpty(), sender); return }
            p.editForMessageId != null -> { convRepo.editMessageBody(p.editForMessageId, p.body); return }
            p.deleteForMessageId != null -> { convRepo.deleteMessage(p.deleteForMessageId); return }
            // A 1:1 pin carries no groupId, so the sender's id is used, since a 1:1 conversation's
            // id is the peer's id.
            p.type == "pin" -> { convRepo.setPinnedMessage(p.groupId ?: sender, p.pinForMessageId, p.pinPreview); return }
            p.type == "poll_vote" && p.pollVoteForId != null -> {
                convRepo.togglePollVote(p.pollVoteForId, sender, p.pollVoteOptionIndex ?: 0); return
            }
        }
        // A groupId routes the message to that group, created on first sight with the sender
        // recorded; otherwise it goes to the sender's 1:1 conversation.
        val convId = p.groupId?.let { convRepo.ensureGroup(it, p.groupName, sender) }
            ?: convRepo.ensureConversation(sender, p.senderDisplayName)
        val type = messageTypeOf(p.type)
        // Incoming payments and accepted file offers credit the wallet with the payload amount, or
        // 0 when it is absent.
        if (type == MessageType.PAYMENT) mining.credit(p.amountMicroGene ?: 0L)
        if (type == MessageType.FILE_ACCEPT) {
            p.replyToId?.let { convRepo.setFileTransferStatus(it, "ACCEPTED") }
            mining.credit(p.amountMicroGene ?: 0L)
        }
        // expiresAtMs counts from the sender's timestamp: disappearAfterSec 30 at timestamp
        // 1_000_000 gives 1_030_000.
        val msgId = convRepo.insertIncoming(
            conversationId = convId, senderAccountId = sender, body = p.body, timestampMs = timestampMs, type = type,
            attachmentBase64 = p.attachmentB64, replyToId = p.replyToId, replyToPreview = p.replyToPreview,
            attachmentDurationMs = p.attachmentDurationMs, paymentAmountMicroGene = p.amountMicroGene,
            locationLat = p.locationLat, locationLng = p.locationLng,
            expiresAtMs = p.disappearAfterSec?.let { timestampMs + it * 1000L },
            fileName = p.fileName, fileMimeType = p.fileMimeType, fileSize = p.fileSize,
            fileCostMicroGene = p.fileCostMicroGene, fileTransferStatus = p.fileStatus,
            senderMessageId = p.messageId, pollQuestion = p.pollQuestion,
            pollOptionsJson = p.pollOptions?.let { json.encodeToString(stringList, it) },
        )
        // A failed reward is swallowed, so it never blocks the receipt or the notification below.
        runCatching { mining.rewardForReceive() }
        emitIncomingMessage(convId, sender, p)
        // The delivery receipt goes back on the transport the message came in on: a DmReceipt
        // frame on the socket, or an encrypted "receipt" payload through deliver. A failure here
        // is ignored.
        p.messageId?.let { id ->
            runCatching {
                if (viaSignaling) signalingClient.send(SignalingMessage.DmReceipt(own, sender, id))
                else deliver(sender, MessagePayload(type = "receipt", receiptForMessageId = id))
            }
        }
        val conv = convRepo.conversation(convId)
        // A missing conversation row counts as not muted, so the notification is still posted
        // under the sender's id.
        if (conv?.muted != true) {
            // The preview is read back from the stored row, so non-text types show as a bracketed
            // type name such as "[image]"; the raw body is used only when the row cannot be found.
            Notifications.postMessage(app, convId, conv?.peerDisplayName ?: sender, convRepo.messageById(msgId)?.let { previewOf(it.type, it.body) } ?: p.body)
        }
    }

    /**
     * Example: MessageType.STICKER gives "[sticker]", while TEXT shows the body itself.
     */
    private fun previewOf(type: MessageType, body: String) = if (type == MessageType.TEXT) body else "[${type.name.lowercase()}]"

    /** Posts presence into every open room, and stores what others posted since the last poll. */
    suspend fun pollOpenRooms() {
        val own = getOwnAccountId()
        // Only conversations flagged as public open rooms are polled, each from its own cursor.
        for (room in convRepo.streamConversations().first().filter { it.isPublicOpenRoom }) {
            val messages = identityHttp.fetchOpenRoomMessages(room.id, openRoomCursor[room.id] ?: 0L)
            for (m in messages) {
                // The cursor moves forward before any filtering, so undecodable, own and presence
                // messages are skipped for good instead of being fetched again.
                openRoomCursor[room.id] = maxOf(openRoomCursor[room.id] ?: 0L, m.id)
                val p = runCatching { json.decodeFromString(MessagePayload.serializer(), m.payload) }.getOrNull() ?: continue
                val sender = p.senderAccountId ?: continue
                if (sender == own) continue
                if (p.type == "presence") {
                    // Builds a new map rather than mutating, so the StateFlow sees a changed value
                    // and emits. A presence at 5_000 from "b" in room "r" yields r → {b → 5_000}
                    // merged into the existing members.
                    _openRoomPresence.value = _openRoomPresence.value + (room.id to ((_openRoomPresence.value[room.id] ?: emptyMap()) + (sender to m.timestampMs)))
                    continue
                }
                // Open room messages are stored as given, without the disappear timer, payment or
                // file handling of receive, and without a receipt or notification.
                convRepo.insertIncoming(room.id, sender, p.body, m.timestampMs, messageTypeOf(p.type), p.attachmentB64, p.replyToId,
                    p.replyToPreview, senderMessageId = p.messageId)
                emitIncomingMessage(room.id, sender, p)
            }
        }
    }

    internal suspend fun broadcastOpenRoomPresence(roomId: String) {
        val payload = MessagePayload(type = "presence", senderAccountId = getOwnAccountId())
        // The payload travels as JSON and carries the own account id, which pollOpenRooms on other
        // devices reads to record presence.
        identityHttp.postOpenRoomMessage(roomId, json.encodeToString(MessagePayload.serializer(), payload), System.currentTimeMillis())
    }

    // ── Sending ──────────────────────────────────────────────────────────────────────────────

    /**
     * Puts [payload] on the wire for the conversation: posted to an open room, sent to each member
     * of a group, or to the peer of a 1:1 chat. Nothing is stored here.
     */
    internal suspend fun sendPayload(convId: String, payload: MessagePayload, type: MessageType): Result<Unit> = runCatching {
        // Every exception here, including one from a single member in a group, becomes a failed
        // Result through the surrounding runCatching.
        val conv = convRepo.conversation(convId) ?: error("no conversation $convId")
        val own = getOwnAccountId()
        when {
            // Open room posts go to the server as JSON and are not encrypted in this method; the
            // sender id is stamped in so readers can attribute them.
            conv.isPublicOpenRoom -> identityHttp.postOpenRoomMessage(convId,
                json.encodeToString(MessagePayload.serializer(), payload.copy(senderAccountId = own)), System.currentTimeMillis())
            // Blank entries and the own id are dropped: "a,,b,me" sends to a and b. The first
            // member whose delivery throws ends the loop.
            conv.isGroup -> conv.memberAccountIdsCsv.orEmpty().split(",").filter { it.isNotBlank() && it != own }.forEach {
                // Each group copy carries the group's id and name so the receiver files it under
                // that group.
                deliver(it, payload.copy(groupId = convId, groupName = conv.peerDisplayName))
            }
            else -> deliver(conv.peerAccountId, payload, conv.routingToken)
        }
        // The reward runs in its own runCatching, so a failing reward does not turn a completed
        // send into a failure.
        runCatching { mining.rewardForSend(type.name.lowercase(), payload.body.length) }
    }

    private suspend fun deliver(peer: String, payload: MessagePayload, cachedToken: String? = null) {
        val c = crypto()
        val own = getOwnAccountId()
        // A certificate is used only when sealed sender is switched on and one is stored;
        // otherwise cert stays null.
        val cert = if (useSealedSender) ownIdentityDao.get()?.sealedSenderCertBytes?.let { SenderCertificate(it) } else null
        // Without a certificate and with the socket up, the message goes as a Dm frame; the
        // message id falls back to a fresh UUID for payloads that carry none, such as receipts.
        if (cert == null && signalingClient.isConnected.value) {
            val env = c.sender.encryptOnly(peer, cachedToken, payload)
            signalingClient.send(SignalingMessage.Dm(own, peer, env.ciphertextB64, env.ciphertextType,
                System.currentTimeMillis(), payload.messageId ?: UUID.randomUUID().toString()))
        } else {
            // The relay path covers both a sealed envelope (cert set) and an identified one (cert
            // null) when the socket is down.
            c.sender.pushToRelay(c.sender.encryptOnly(peer, cachedToken, payload, cert, own))
        }
    }

    /** Stores an outgoing message as pending, sends it, and marks it sent or failed. */
    private suspend fun sendMessage(convId: String, type: MessageType, payload: MessagePayload): Result<String> {
        val own = getOwnAccountId()
        val conv = convRepo.conversation(convId) ?: return Result.failure(IllegalStateException("no conversation $convId"))
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Only the wire copy gets the id, the disappear timer, the channel flag and the display
        // name; the pending row is built from the caller's payload.
        val full = payload.copy(messageId = id, disappearAfterSec = conv.disappearTimerSec, isChannel = conv.isChannel,
            senderDisplayName = ownIdentityDao.get()?.displayName)
        // The row is inserted before sending, so it exists even when the send fails, and is then
        // marked SENT or FAILED.
        convRepo.insertPending(id, convId, own, payload.body, now, type, payload.attachmentB64, payload.replyToId, payload.replyToPreview,
            attachmentDurationMs = payload.attachmentDurationMs, paymentAmountMicroGene = payload.amountMicroGene,
            locationLat = payload.locationLat, locationLng = payload.locationLng,
            expiresAtMs = conv.disappearTimerSec?.let { now + it * 1000L },
            fileName = payload.fileName, fileMimeType = payload.fileMimeType, fileSize = payload.fileSize,
            fileCostMicroGene = payload.fileCostMicroGene, fileTransferStatus = payload.fileStatus,
            pollQuestion = payload.pollQuestion,
            pollOptionsJson = payload.pollOptions?.let { json.encodeToString(stringList, it) })
        val sent = sendPayload(convId, full, type)
        convRepo.setMessageStatus(id, if (sent.isSuccess) MessageStatus.SENT
            else MessageStatus.FAILED)
        // On success the caller gets the new message id; on failure it gets the send's exception.
        return sent.map { id }
    }

    suspend fun sendText(convId: String, text: String, replyTo: ReplyTarget? = null): Result<String> =
        sendMessage(convId, MessageType.TEXT, MessagePayload(type = "text", body = text, replyToId = replyTo?.id, replyToPreview = replyTo?.preview))

    suspend fun forwardText(convId: String, body: String): Result<String> = sendText(convId, body)

    suspend fun sendImage(convId: String, base64: String, caption: String, replyTo: ReplyTarget? = null): Result<String> =
        sendMessage(convId, MessageType.IMAGE, MessagePayload(type = "image", body = caption, attachmentB64 = base64,
            replyToId = replyTo?.id, replyToPreview = replyTo?.preview))

    suspend fun sendFile(convId: String, base64: String, fileName: String, mime: String): Result<String> =
        sendMessage(convId, MessageType.FILE, MessagePayload(type = "file", body = fileName, attachmentB64 = base64,
            fileName = fileName, fileMimeType = mime, fileSize = Base64.decode(base64, Base64.NO_WRAP).size.toLong()))

    suspend fun sendAudio(convId: String, base64: String, durationMs: Int): Result<String> =
        sendMessage(convId, MessageType.AUDIO, MessagePayload(type = "audio", attachmentB64 = base64, attachmentDurationMs = durationMs))

    suspend fun sendSticker(convId: String, base64: String): Result<String> =
        sendMessage(convId, MessageType.STICKER, MessagePayload(type = "sticker", attachmentB64 = base64))

    suspend fun sendEmoticon(convId: String, emoji: String): Result<String> =
        sendMessage(convId, MessageType.EMOTICON, MessagePayload(type = "emoticon", body = emoji))

    suspend fun sendLocation(convId: String, lat: Double, lng: Double, memo: String = ""): Result<String> =
        sendMessage(convId, MessageType.LOCATION, MessagePayload(type = "location", body = memo, locationLat = lat, locationLng = lng))

    suspend fun sendPoll(convId: String, question: String, options: List<String>): Result<String> =
        sendMessage(convId, MessageType.POLL, MessagePayload(type = "poll", body = question, pollQuestion = question, pollOptions = options))

    suspend fun sendFileOffer(convId: String, fileName: String, size: Long, costMicroGene: Long, mime: String): Result<String> =
        sendMessage(convId, MessageType.FILE_OFFER, MessagePayload(type = "file_offer", body = fileName, fileName = fileName,
            fileSize = size, fileCostMicroGene = costMicroGene, fileMimeType = mime, fileStatus = "OFFERED"))

    /** Accepts a file offer: its cost is paid to the offerer with the acceptance. */
    suspend fun acceptFileOffer(convId: String, offerMessageId: String): Result<String> {
        val offer = convRepo.messageById(offerMessageId) ?: return Result.failure(IllegalStateException("offer not found"))
        val cost = offer.fileCostMicroGene ?: 0L
        // A zero or missing cost skips the debit; a positive one must be covered by the wallet
        // before anything changes.
        if (cost > 0 && !mining.debit(cost, "file_accept")) return Result.failure(IllegalStateException("잔액이 부족합니다"))
        convRepo.setFileTransferStatus(offerMessageId, "ACCEPTED")
        // When the send fails the cost is credited back; the offer row stays ACCEPTED as set
        // above.
        return sendMessage(convId, MessageType.FILE_ACCEPT, MessagePayload(type = "file_accept", replyToId = offerMessageId,
            amountMicroGene = cost, fileName = offer.fileName))
            .onFailure { if (cost > 0) mining.credit(cost) }
    }

    /** Pays [amountMicroGene] from the wallet to the chat's peer. */
    suspend fun sendPayment(convId: String, amountMicroGene: Long, memo: String): Result<String> {
        // The debit happens before sending and is refunded on any failure of sendMessage, so the
        // balance moves only when a send succeeded.
        if (!mining.debit(amountMicroGene)) return Result.failure(IllegalStateException("잔액이 부족합니다"))
        return sendMessage(convId, MessageType.PAYMENT, MessagePayload(type = "payment", body = memo, amountMicroGene = amountMicroGene, paymentMemo = memo))
            .onFailure { mining.credit(amountMicroGene) }
    }

    suspend fun votePoll(convId: String, pollMessageId: String, optionIndex: Int): Result<Unit> {
        // The local vote is applied first and kept whatever the send returns; receivers apply the
        // same toggle in receive.
        convRepo.togglePollVote(pollMessageId, getOwnAccountId(), optionIndex)
        return sendPayload(convId, MessagePayload(type = "poll_vote", pollVoteForId = pollMessageId, pollVoteOptionIndex = optionIndex), MessageType.POLL_VOTE)
    }

    suspend fun toggleReaction(convId: String, messageId: String, emoji: String): Result<Unit> {
        convRepo.toggleReaction(messageId, emoji, getOwnAccountId())
        return sendPayload(convId, MessagePayload(type = "reaction", reactionForMessageId = messageId, reactionEmoji = emoji), MessageType.TEXT)
    }

    suspend fun editMessage(convId: String, messageId: String, newBody: String): Result<Unit> {
        convRepo.editMessageBody(messageId, newBody)
        return sendPayload(convId, MessagePayload(type = "edit", body = newBody, editForMessageId = messageId), MessageType.TEXT)
    }

    suspend fun deleteForEveryone(convId: String, messageId: String): Result<Unit> {
        val msg = convRepo.messageById(messageId) ?: return Result.failure(IllegalStateException("메시지를 찾을 수 없습니다"))
        // Only the own outgoing messages can be deleted for everyone, and the local copy is
        // removed only after the delete was sent.
        if (!msg.isOutgoing) return Result.failure(IllegalStateException("내 메시지만 모두에게서 삭제할 수 있습니다"))
        return sendPayload(convId, MessagePayload(type = "delete", deleteForMessageId = messageId), MessageType.TEXT)
            .onSuccess { convRepo.deleteMessage(messageId) }
    }

    /** Pins [messageId] in the conversation for everyone in it; nulls unpin. */
    suspend fun setPin(convId: String, messageId: String?, preview: String?): Result<Unit> {
        convRepo.setPinnedMessage(convId, messageId, preview)
        val conv = convRepo.conversation(convId)
        // groupId is set only for groups, so receivers pin in the group; in a 1:1 chat they fall
        // back to the sender's id.
        return sendPayload(convId, MessagePayload(type = "pin", pinForMessageId = messageId, pinPreview = preview,
            groupId = convId.takeIf { conv?.isGroup == true }), MessageType.TEXT)
    }

    suspend fun setChannel(convId: String, isChannel: Boolean): Result<Unit> = runCatching {
        val conv = convRepo.conversation(convId) ?: error("no conversation $convId")
        check(conv.isGroup) { "그룹 채팅만 채널로 설정할 수 있습니다" }
        convRepo.setConversationChannel(convId, isChannel)
    }

    /** Sets the chat's password (stored as its hash); null or blank clears it. */
    suspend fun applyPassword(convId: String, password: String?) {
        // A null or blank password stores null, which clears the password; any other value is
        // stored only as its hash.
        convRepo.setConversationPassword(convId, password?.takeIf { it.isNotBlank() }?.let { HashUtils.hashPassword(it) })
    }

    suspend fun translateMessage(messageId: String, text: String): Result<String> = runCatching {
        // The translation is saved on the message only when it succeeded; failures reach the
        // caller as a failed Result.
        geminiClient.translate(text).also { convRepo.setTranslatedBody(messageId, it) }
    }

    suspend fun sendTyping(convId: String, typing: Boolean) {
        val conv = convRepo.conversation(convId) ?: return
        // Typing goes only to a 1:1 peer over the socket, and send errors are ignored.
        if (conv.isGroup) return
        runCatching { signalingClient.send(SignalingMessage.Typing(getOwnAccountId(), conv.peerAccountId, typing)) }
    }

    /** Clears the unread count and tells a 1:1 peer its latest message was read. */
    suspend fun markConversationRead(convId: String) {
        convRepo.markRead(convId)
        val conv = convRepo.conversation(convId) ?: return
        if (conv.isGroup) return
        val last = messageDao.lastIncomingId(convId) ?: return
        // put returns the previous id, so a receipt for the same last message is skipped. For
        // example, a second call while the last id is still "m7" sends nothing.
        if (lastReadReceipt.put(convId, last) == last) return
        // On failure the entry is removed only if it still holds this id, so the next call retries
        // without erasing a newer value.
        runCatching { deliver(conv.peerAccountId, MessagePayload(type = "read", receiptForMessageId = last), conv.routingToken) }
            .onFailure { lastReadReceipt.remove(convId, last) }
    }

    /** Safety number of this account and the chat's peer, from the identity keys the session holds. */
    suspend fun computeSafetyNumber(convId: String): String {
        val conv = convRepo.conversation(convId) ?: error("no conversation $convId")
        val c = crypto()
        // The peer's identity key comes from the session store under device 1; without an
        // established session this throws.
        val remote = c.store.getIdentity(SignalProtocolAddress(conv.peerAccountId, 1)) ?: error("no session with ${conv.peerAccountId}")
        val own = getOwnAccountId()
        // Both sides must use the same iteration count, version and account id bytes, or their
        // safety numbers will not match.
        return NumericFingerprintGenerator(5200)
            .createFor(2, own.toByteArray(), c.store.identityKeyPair.publicKey, conv.peerAccountId.toByteArray(), remote)
            .displayableFingerprint.displayText
    }

    /** Transfers coin to [toAccountId] through the server, signed by this account; returns the transfer id. */
    suspend fun sendCoin(toAccountId: String, amountMicroGene: Long): Result<String> {
        // Zero and negative amounts are rejected before the wallet is touched.
        if (amountMicroGene <= 0) return Result.failure(IllegalArgumentException("금액이 올바르지 않습니다"))
        if (!mining.debit(amountMicroGene, "send_coin")) return Result.failure(IllegalStateException("잔액이 부족합니다"))
        return runCatching {
            val identity = identityRepo.bootstrap()
            val transferId = UUID.randomUUID().toString()
            // The signature covers the canonical form of sender, recipient, amount and transfer
            // id, signed with the identity private key, so the server can check it against this
            // account's identity.
            val signature = identity.identityKeyPair.privateKey.calculateSignature(
                canonicalTransferPayload(identity.accountId, toAccountId, amountMicroGene, transferId))
            val resp = coinHttp.transfer(CoinTransferRequest(identity.accountId, toAccountId, amountMicroGene, transferId,
                Base64.encodeToString(signature, Base64.NO_WRAP)))
            // A rejected transfer throws here, so the onFailure below credits the amount back,
            // just as for network errors.
            check(resp.success) { resp.message ?: "송금 실패" }
            transferId
        }.onFailure { mining.credit(amountMicroGene) }
    }

    /** Saves the own status emoji (null clears it) and tells every direct peer. */
    suspend fun updateMyStatus(emoji: String?) {
        // A null emoji is stored and broadcast as an empty string, which receivers apply through
        // updatePeerStatusEmoji.
        identityRepo.updateStatusEmoji(emoji.orEmpty())
        broadcastStatus(emoji.orEmpty())
    }

    /**
     * Matches enum names case-insensitively: "file_offer" gives FILE_OFFER, and unknown types fall
     * back to TEXT.
     */
    private fun messageTypeOf(type: String): MessageType =
        MessageType.entries.firstOrNull { it.name.equals(type, ignoreCase = true) } ?: MessageType.TEXT

    private fun b64d(s: String) = Base64.decode(s, Base64.NO_WRAP)

    private companion object {
        const val TAG = "MessagingFacade"
    }
}
