/*
 * Backs a single chat screen. It exposes the conversation's messages, stickers, metadata, reply
 * target, typing state and one-shot toast text as StateFlows, and turns user actions into
 * MessagingFacade or ConversationRepository calls launched in viewModelScope. Actions that change
 * conversation settings re-read the conversation from the repository afterwards, while message
 * lists update through the repository's message stream. Failures from facade calls that return a
 * Result become toast text, which the UI shows and then clears with consumeToast. Voice recording
 * keeps one recorder instance from startRecording until stopAndSendRecording or cancelRecording.
 */
package com.solrafen.messenger.ui.screens

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.solrafen.messenger.bootstrap.MessagingFacade
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.storage.entities.ConversationEntity
import com.solrafen.messenger.core.storage.entities.MessageEntity
import com.solrafen.messenger.core.storage.entities.MessageType
import com.solrafen.messenger.core.storage.entities.StickerEntity
import java.io.ByteArrayOutputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class ChatRoomViewModel @Inject constructor(
    internal val app: Application,
    internal val repo: ConversationRepository,
    private val stickerRepo: com.solrafen.messenger.core.storage.StickerRepository,
    internal val facade: MessagingFacade,
    private val locationFetcher: com.solrafen.messenger.location.LocationFetcher,
    val callController: com.solrafen.messenger.call.CallController,
    private val contactDao: com.solrafen.messenger.core.storage.dao.ContactDao,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * The navigation argument must be present; checkNotNull throws IllegalStateException when it
     * is missing, so the ViewModel cannot be built without a conversation.
     */
    val conversationId: String = checkNotNull(savedStateHandle.get<String>("conversationId"))

    /**
     * Stays collected for five seconds after the last subscriber leaves, so a brief UI recreation
     * keeps the same upstream collection; the value is an empty list until the repository emits.
     */
    val stickers: StateFlow<List<StickerEntity>> = stickerRepo.getAllStickersFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Started eagerly, so collection begins with the ViewModel and lasts its whole lifetime,
     * whether or not the UI observes it.
     */
    val messages: StateFlow<List<MessageEntity>> = repo.streamMessages(conversationId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts null and is filled by the first init coroutine; methods that change conversation
     * settings write a fresh copy from the repository after their update.
     */
    internal val _conversation = MutableStateFlow<ConversationEntity?>(null)
    val conversation: StateFlow<ConversationEntity?> = _conversation.asStateFlow()

    private val _ownAccountId = MutableStateFlow<String?>(null)
    val ownAccountId: StateFlow<String?> = _ownAccountId.asStateFlow()

    // 일회성 알림 — UI 가 toast/snackbar 띄운 후 consume 호출
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()
    /**
     * Setting null marks the current text as shown; the same text set twice without a consume in
     * between would not emit again, since StateFlow drops equal values.
     */
    fun consumeToast() { _toastMessage.value = null }

    // 전달 대기 중인 메시지 본문
    val pendingForwardBody = MutableStateFlow<String?>(null)

    // 대화의 Safety Number — 로드 실패 시 null.
    val safetyNumber = MutableStateFlow<String?>(null)
    /**
     * Any exception thrown by the facade is caught, so a failure sets the value to null rather
     * than cancelling the coroutine.
     */
    fun loadSafetyNumber() {
        viewModelScope.launch {
            safetyNumber.value = runCatching { facade.computeSafetyNumber(conversationId) }.getOrNull()
        }
    }

    // 대화 전달용
    val allConversations: StateFlow<List<ConversationEntity>> =
        repo.streamConversations().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // 상대방 신뢰도
    val peerTrustLevel: StateFlow<Int> =
        contactDao.streamByAccountId(conversationId).map { it?.trustLevel ?: 0 }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // 답장 대상 (null = 일반 전송)
    private val _replyTarget = MutableStateFlow<MessagingFacade.ReplyTarget?>(null)
    val replyTarget: StateFlow<MessagingFacade.ReplyTarget?> = _replyTarget.asStateFlow()

    // 상대방 타이핑 상태
    internal val _peerTyping = MutableStateFlow(false)
    val peerTyping: StateFlow<Boolean> = _peerTyping.asStateFlow()
    /**
     * Holds the pending reset of peerTyping; each new typing=true signal cancels it and starts a
     * fresh one.
     */
    internal var stopTypingTimer: Job? = null

    // 내가 보낸 typing 신호 throttle — 마지막 송신 시각.
    // 3초에 한 번만 보냄.
    private var lastTypingSentMs: Long = 0L
    /**
     * Minimum gap between outgoing typing=true signals; onUserStoppedTyping is not throttled by
     * it.
     */
    private val TYPING_THROTTLE_MS = 3_000L

    /**
     * A null message clears the reply target. Otherwise only the id and a short preview are kept:
     * image messages get a fixed label, and every other type is cut to the first 80 characters of
     * its body.
     */
    fun setReplyTo(target: MessageEntity?) {
        _replyTarget.value = target?.let {
            MessagingFacade.ReplyTarget(
                id = it.id,
                preview = when (it.type) {
                    MessageType.IMAGE -> "📷 사진"
                    else -> it.body.take(80)
                }
            )
        }
    }

    /**
     * The first coroutine runs its steps in order: the conversation is marked read before it is
     * loaded, and the own account id is fetched last, with a failure there leaving it null.
     */
    init {
        viewModelScope.launch {
            facade.markConversationRead(conversationId)
            _conversation.value = repo.conversation(conversationId)
            // 자기 accountId 로드 (실패 시 null)
            _ownAccountId.value = runCatching { facade.getOwnAccountId() }.getOrNull()
        }
        // 새 메시지 수신 시 이 대화면이면 자동읽음
        viewModelScope.launch {
            // Each incoming message for this conversation triggers another markConversationRead
            // while the ViewModel lives, so messages arriving while the screen is open count as
            // read.
            facade.newIncomingMessages
                .filter { it.first == conversationId }
                .collect { facade.markConversationRead(conversationId) }
        }
        // 상대방 타이핑 신호 수신
        viewModelScope.launch {
            facade.typingFromPeers
                .filter { it.conversationId == conversationId }
                .collect {
                    // A false signal clears the indicator at once; a true signal sets it and
                    // relies on the timer below to clear it if no stop signal arrives.
                    _peerTyping.value = it.typing
                    if (it.typing) {
                        stopTypingTimer?.cancel()
                        // The timer is a child of this collecting coroutine, so it ends with the
                        // ViewModel. For example, signals at 0 s and 3 s leave the indicator on
                        // until 8 s.
                        stopTypingTimer = launch { kotlinx.coroutines.delay(5_000); _peerTyping.value = false }
                    }
                }
        }
    }

    fun onUserTyping() {
        val now = System.currentTimeMillis()
        // Example: lastTypingSentMs starts at 0, so the first call sends. After a send at 10,000
        // ms, a call at 11,500 ms is dropped (gap 1,500), and one at 13,000 ms sends, because a
        // gap of 3,000 is not below the limit.
        if (now - lastTypingSentMs < TYPING_THROTTLE_MS) return
        // The timestamp is updated before the launch, so calls that arrive while the send is still
        // in flight are throttled too.
        lastTypingSentMs = now
        viewModelScope.launch { facade.sendTyping(conversationId, true) }
    }

    fun onUserStoppedTyping() {
        viewModelScope.launch { facade.sendTyping(conversationId, false) }
    }

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private var recorder: com.solrafen.messenger.audio.AudioRecorder? = null

    fun sendText(text: String) {
        // Blank or whitespace-only text is ignored; otherwise surrounding whitespace is trimmed
        // before sending.
        if (text.isBlank()) return
        // The target is read before launching, so the send uses the one chosen at call time; it is
        // cleared only after the facade call returns.
        val target = _replyTarget.value
        viewModelScope.launch {
            facade.sendText(conversationId, text.trim(), target)
            _replyTarget.value = null
        }
    }

    fun sendImage(uri: Uri) {
        val target = _replyTarget.value
        viewModelScope.launch {
            // Decoding and compression run on the IO dispatcher. If the image cannot be opened or
            // decoded, nothing is sent and the reply target stays set.
            val base64 = withContext(Dispatchers.IO) { compressToBase64(uri) } ?: return@launch
            facade.sendImage(conversationId, base64, "", target)
            _replyTarget.value = null
        }
    }

    /** 로컬 삭제 */
    fun deleteMessage(messageId: String) {
        viewModelScope.launch { repo.deleteMessage(messageId) }
    }

    /** 모두에게 삭제. */
    fun deleteForEveryone(messageId: String) {
        viewModelScope.launch {
            val r = facade.deleteForEveryone(conversationId, messageId)
            // A failure without a message falls back to the fixed text; success sets no toast. The
            // later send, poll, location and payment methods follow the same pattern.
            r.onFailure { e -> _toastMessage.value = e.message ?: "모두에게 삭제 실패" }
        }
    }

    /** 메시지를 공지로 등록. */
    fun pinMessage(message: MessageEntity) {
        // The preview is computed before the coroutine starts, so the pin carries the message as
        // it was at call time.
        val preview = previewFor(message)
        viewModelScope.launch {
            val r = facade.setPin(conversationId, message.id, preview)
            // Only a successful pin re-reads the conversation; on failure the old value stays and
            // a toast is set instead.
            if (r.isSuccess) {
                _conversation.value = repo.conversation(conversationId)  // refresh banner
            }
            r.onFailure { e -> _toastMessage.value = e.message ?: "공지 등록 실패" }
        }
    }

    /** 공지 해제. */
    fun unpinMessage() {
        viewModelScope.launch {
            // Passing null for both id and preview clears the pin through the same setPin call.
            val r = facade.setPin(conversationId, null, null)
            if (r.isSuccess) {
                _conversation.value = repo.conversation(conversationId)
            }
            r.onFailure { e -> _toastMessage.value = e.message ?: "공지 해제 실패" }
        }
    }

    /**
     * Maps each type to a short label and adds the file name, emoji or question where one is
     * shown. A FILE without a name falls back to the generic file word, and unlisted types use the
     * first 80 characters of the body.
     */
    private fun previewFor(m: MessageEntity): String =
        when (m.type) {
            MessageType.IMAGE -> "📷 사진"
            MessageType.AUDIO -> "🎤 음성 메시지"
            MessageType.LOCATION -> "📍 위치"
            MessageType.FILE -> "📎 ${m.fileName ?: "파일"}"
            MessageType.FILE_OFFER -> "📂 파일 전송 요청: ${m.fileName ?: "파일"}"
            MessageType.FILE_ACCEPT -> "✅ 파일 전송 수락"
            MessageType.FILE_REJECT -> "❌ 파일 전송 거절"
            MessageType.PAYMENT -> "💰 송금"
            MessageType.EMOTICON -> "이모티콘: ${m.body}"
            MessageType.STICKER -> "스티커"
            MessageType.POLL -> "📊 투표: ${m.body}"
            else -> m.body.take(80)
        }

    fun sendSticker(stickerB64: String) {
        viewModelScope.launch {
            facade.sendSticker(conversationId, stickerB64)
                .onFailure { e -> _toastMessage.value = e.message ?: "전송 실패" }
        }
    }

    fun sendEmoticon(emoji: String) {
        viewModelScope.launch {
            facade.sendEmoticon(conversationId, emoji)
                .onFailure { e -> _toastMessage.value = e.message ?: "전송 실패" }
        }
    }

    fun offerFile(uri: Uri, costMicroGene: Long) {
        viewModelScope.launch {
            // getFileInfo runs on IO inside runCatching, so a failing content query drops the
            // offer without a toast.
            val fileInfo = withContext(Dispatchers.IO) { runCatching { getFileInfo(uri) }.getOrNull() } ?: return@launch
            // getFileInfo returns (size, name, mime), so the name is passed before the size here,
            // followed by the cost and the MIME type.
            facade.sendFileOffer(conversationId, fileInfo.second, fileInfo.first, costMicroGene, fileInfo.third)
                .onFailure { e -> _toastMessage.value = e.message ?: "파일 요청 실패" }
        }
    }

    fun acceptFileOffer(offerMessageId: String) {
        viewModelScope.launch {
            facade.acceptFileOffer(conversationId, offerMessageId)
                .onFailure { e -> _toastMessage.value = e.message ?: "수락 실패" }
        }
    }

    /**
     * Defaults are a generic MIME type, size 0 and the name file. When the query returns no
     * cursor, the URI's last path segment becomes the name; when the cursor has no rows or lacks a
     * column, the defaults remain.
     */
    internal fun getFileInfo(uri: Uri): Triple<Long, String, String> {
        val resolver = app.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        var size = 0L
        var name = "file"
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            val sizeIdx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
            val nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst()) {
                if (sizeIdx >= 0) size = cursor.getLong(sizeIdx)
                if (nameIdx >= 0) name = cursor.getString(nameIdx)
            }
        } ?: run { uri.lastPathSegment?.let { name = it } }
        return Triple(size, name, mime)
    }

    /** 즐겨찾기 토글 */
    fun toggleStar(messageId: String) {
        viewModelScope.launch { repo.toggleStar(messageId) }
    }

    /** 이모지 반응 토글. */
    fun react(messageId: String, emoji: String) {
        viewModelScope.launch { facade.toggleReaction(conversationId, messageId, emoji) }
    }

    /** 메시지 본문 편집. */
    fun editMessage(messageId: String, newBody: String) {
        // Blank edits are ignored; unlike sendText, the body is passed untrimmed.
        if (newBody.isBlank()) return
        viewModelScope.launch { facade.editMessage(conversationId, messageId, newBody) }
    }

    /** 그룹 멤버 추가. */
    fun addGroupMember(accountId: String) {
        viewModelScope.launch {
            // The repository update finishes before the re-read, so the refreshed conversation
            // already includes the change; removal, rename, timer and secret updates work the same
            // way.
            repo.addGroupMember(conversationId, accountId)
            _conversation.value = repo.conversation(conversationId)
        }
    }

    /** 그룹 멤버 제거. */
    fun removeGroupMember(accountId: String) {
        viewModelScope.launch {
            repo.removeGroupMember(conversationId, accountId)
            _conversation.value = repo.conversation(conversationId)
        }
    }

    /** 대화방 이름 변경. */
    fun renameConversation(newName: String) {
        // Blank names are ignored; non-blank names are stored untrimmed.
        if (newName.isBlank()) return
        viewModelScope.launch {
            repo.renameConversation(conversationId, newName)
            _conversation.value = repo.conversation(conversationId)
        }
    }

    /** 자동 사라짐 메시지 타이머 설정. */
    fun setDisappearTimer(sec: Int?) {
        viewModelScope.launch {
            repo.setDisappearTimer(conversationId, sec)
            _conversation.value = repo.conversation(conversationId)
        }
    }

    /** 투표 생성 */
    fun sendPoll(question: String, options: List<String>) {
        viewModelScope.launch {
            facade.sendPoll(conversationId, question, options)
                .onFailure { e -> _toastMessage.value = e.message ?: "투표 전송 실패" }
        }
    }

    /** 투표 참여. */
    fun votePoll(pollMessageId: String, optionIndex: Int) {
        viewModelScope.launch {
            facade.votePoll(conversationId, pollMessageId, optionIndex)
                .onFailure { e -> _toastMessage.value = e.message ?: "투표 실패" }
        }
    }

    /** 메시지 번역. */
    fun translateMessage(messageId: String, text: String) {
        viewModelScope.launch {
            facade.translateMessage(messageId, text)
                .onFailure { e -> _toastMessage.value = e.message ?: "번역 실패" }
        }
    }

    /** 그룹 채팅을 채널로 설정/해제. */
    fun setChannel(isChannel: Boolean) {
        viewModelScope.launch {
            val r = facade.setChannel(conversationId, isChannel)
            // As with pinning, the conversation is re-read only when the facade reports success.
            if (r.isSuccess) _conversation.value = repo.conversation(conversationId)
            r.onFailure { e -> _toastMessage.value = e.message ?: "채널 설정 실패" }
        }
    }

    /** 그룹 비밀번호 설정/변경. */
    fun setPassword(password: String?) {
        viewModelScope.launch { facade.applyPassword(conversationId, password) }
    }

    /** 비밀 대화 설정/해제. */
    fun setSecret(isSecret: Boolean) {
        viewModelScope.launch {
            repo.setConversationSecret(conversationId, isSecret)
            _conversation.value = repo.conversation(conversationId)
        }
    }

    fun sendFile(uri: Uri) {
        viewModelScope.launch {
            // A null result (no stream, or a file over the limit) ends the coroutine without
            // sending; the size toast has already been set by readFileAsBase64.
            val triple = withContext(Dispatchers.IO) { readFileAsBase64(uri) } ?: return@launch
            // The triple holds the Base64 data, the file name and the MIME type, in that order.
            facade.sendFile(conversationId, triple.first, triple.second, triple.third)
        }
    }

    internal fun readFileAsBase64(uri: Uri): Triple<String, String, String>? {
        val resolver = app.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        // The name comes from the content query's display name, then the URI's last path segment,
        // then the fixed name file.
        val filename = resolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
        } ?: uri.lastPathSegment ?: "file"

        // 5 × 1024 × 1024 = 5,242,880 bytes.
        val limit = 5 * 1024 * 1024
        // Reading stops once past the limit, so a larger file is refused without loading it whole.
        val bytes = resolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var n = 0
            // The size check runs before each read, so the buffer can end at most one 8,192-byte
            // chunk past the limit. A file of exactly 5,242,880 bytes keeps looping until read
            // returns -1 and is accepted.
            while (out.size() <= limit && input.read(buf).also { n = it } >= 0) out.write(buf, 0, n)
            out.toByteArray()
        } ?: return null
        // Any larger file stops reading with more than 5,242,880 bytes buffered and is refused
        // here.
        if (bytes.size > limit) { // 5MB 초과 거절
            _toastMessage.value = "파일이 너무 큽니다 (최대 5MB)"
            return null
        }
        // NO_WRAP keeps the Base64 output on one line, with no inserted line breaks.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return Triple(b64, filename, mime)
    }

    /** 위치 공유. */
    fun sendLocation(lat: Double, lng: Double, memo: String = "") {
        viewModelScope.launch {
            val r = facade.sendLocation(conversationId, lat, lng, memo)
            r.onFailure { e -> _toastMessage.value = e.message ?: "위치 전송 실패" }
        }
    }

    /**
     * 마지막 위치를 한 번 조회한 뒤 위치 메시지로 전송.
     */
    fun shareCurrentLocation() {
        viewModelScope.launch {
            // A null last location ends with a toast and sends no message.
            val loc = locationFetcher.lastLocation()
            if (loc == null) {
                _toastMessage.value = "위치를 가져올 수 없습니다 (권한 또는 신호)"
                return@launch
            }
            facade.sendLocation(conversationId, loc.latitude, loc.longitude)
                .onFailure { e -> _toastMessage.value = e.message ?: "위치 전송 실패" }
        }
    }

    /** 메시지 전달 (forward). */
    fun forwardMessage(targetConversationId: String, body: String) {
        viewModelScope.launch {
            // The forward goes to the target conversation, not this one, and carries only the text
            // body.
            facade.forwardText(targetConversationId, body)
                .onFailure { e -> _toastMessage.value = e.message ?: "전달 실패" }
        }
    }

    fun sendPayment(amountMicroGene: Long, memo: String) {
        // Zero and negative amounts return before any call, so no payment is attempted for them.
        if (amountMicroGene <= 0) return
        viewModelScope.launch {
            facade.sendPayment(conversationId, amountMicroGene, memo)
                .onFailure { e -> _toastMessage.value = e.message ?: "송금 실패" }
        }
    }

    /** 음성 녹음 시작. */
    fun startRecording() {
        // Ignored while already recording, so only one recorder exists at a time.
        if (_isRecording.value) return
        // If construction or start throws, recorder stays unset and isRecording stays false; the
        // toast shows the exception message.
        runCatching {
            val r = com.solrafen.messenger.audio.AudioRecorder(app)
            r.start()
            recorder = r
            _isRecording.value = true
        }.onFailure { e -> _toastMessage.value = "녹음 실패: ${e.message}" }
    }

    /** 녹음 종료 후 base64 / 길이(ms) 로 전송. */
    fun stopAndSendRecording() {
        val rec = recorder ?: return
        // State is cleared before stop, so even when stop returns null the screen leaves recording
        // mode and a later startRecording can proceed.
        recorder = null
        _isRecording.value = false
        // A null result from stop sends nothing; otherwise the pair gives the Base64 audio and its
        // duration in milliseconds.
        val (b64, durationMs) = rec.stop() ?: return
        viewModelScope.launch {
            facade.sendAudio(conversationId, b64, durationMs)
        }
    }

    /** 녹음 취소. */
    fun cancelRecording() {
        recorder?.cancel()
        recorder = null
        _isRecording.value = false
    }

    override fun onCleared() {
        // Cancels any recording still in progress when the ViewModel is cleared; viewModelScope
        // coroutines are cancelled by the framework.
        recorder?.cancel()
        super.onCleared()
    }

    internal fun compressToBase64(uri: Uri): String? {
        val stream = app.contentResolver.openInputStream(uri) ?: return null
        // Returns null when the stream cannot be opened or the data does not decode to a bitmap.
        val original = stream.use { BitmapFactory.decodeStream(it) } ?: return null

        // 최대 1024px 로 리사이즈 — 메시지 페이로드 효율
        val maxDim = 1024
        // The scale shrinks the longer side to 1024 px and never enlarges. 4000×3000 gives 0.256
        // and 1024×768, while 800×600 gives min(1, 1.28) = 1 and keeps the original.
        val scale = minOf(1f, maxDim.toFloat() / maxOf(original.width, original.height))
        val bitmap = if (scale < 1f)
            Bitmap.createScaledBitmap(original, (original.width * scale).toInt(), (original.height * scale).toInt(), true)
        else original

        val out = ByteArrayOutputStream()
        // The output is JPEG at quality 70 whatever the source format, so any transparency in the
        // source is not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)  // Q70 — 품질 vs 크기 타협
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
