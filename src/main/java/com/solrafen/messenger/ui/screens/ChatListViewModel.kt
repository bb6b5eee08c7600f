/*
 * Holds the chat list screen's state and turns its user actions into repository and messaging
 * calls. Conversations are read from one of two repository streams, picked by the secret-mode
 * flag. Startup runs two coroutines side by side: one watches messaging readiness, and the other
 * decides whether to show the invite dialog or to start the server connection. Password checks for
 * secret mode and for single conversations compare stored hashes through HashUtils. Callers
 * receive results either by suspending or through callbacks run inside viewModelScope.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrafen.messenger.bootstrap.MessagingFacade
import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.storage.entities.ConversationEntity
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ChatListViewModel @Inject constructor(
    private val repo: ConversationRepository,
    private val identityRepo: IdentityRepository,
    private val messaging: MessagingFacade,
) : ViewModel() {

    // ─── Secret Mode Toggle ───
    /** [KR] 비밀모드 토글. true = 비밀 메시지방 표시. */
    private val _isSecretMode = MutableStateFlow(false)
    /**
     * Flipping this flag makes conversations cancel its current repository stream and collect the
     * other one, because flatMapLatest follows the newest value.
     */
    val isSecretMode: StateFlow<Boolean> = _isSecretMode.asStateFlow()

    /**
     * [KR] 하나의 flow로 통합. secret 여부에 따라 한쪽 flow만 구독.
     */
    val conversations: StateFlow<List<ConversationEntity>> = _isSecretMode
        .flatMapLatest { isSecret ->
            if (isSecret) repo.streamSecretConversations()
            else repo.streamConversations()
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** [KR] 시그널링 서버 연결 상태. */
    val isConnected: StateFlow<Boolean> = messaging.isSignalingConnected()
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** [KR] invite dialog 표시 여부. 계산 전에는 null. */
    private val _showInviteDialog = MutableStateFlow<Boolean?>(null)
    /**
     * The UI should wait while this is null, because isFirstLaunch has not returned yet.
     */
    val showInviteDialog: StateFlow<Boolean?> = _showInviteDialog.asStateFlow()

    /** [KR] messaging 준비 완료 여부. */
    private val _isMessagingEnabled = MutableStateFlow(false)
    val isMessagingEnabled: StateFlow<Boolean> = _isMessagingEnabled.asStateFlow()

    /** [KR] 서버 연결 에러 메시지. */
    private val _serverError = MutableStateFlow<String?>(null)
    val serverError: StateFlow<String?> = _serverError.asStateFlow()

    init {
        // [KR] messaging readiness를 관찰하여 준비되면 UI state를 갱신한다.
        viewModelScope.launch {
            // Only true values pass the filter, so readiness can enable messaging and close the
            // dialog but never turn them back off.
            messaging.isReady().filter { it }.collect {
                _isMessagingEnabled.value = true
                _showInviteDialog.value = false
            }
        }

        // [KR] 진입 시 initial dialog state를 계산하고,
        //   첫 실행이 아니면 kickstart()를 호출하여 서버 연결 시도.
        viewModelScope.launch {
            // This coroutine runs concurrently with the readiness watcher, so either one may write
            // _showInviteDialog last.
            val firstLaunch = messaging.isFirstLaunch()
            _showInviteDialog.value = firstLaunch
            if (!firstLaunch) {
                try {
                    // On a later launch no invite code is sent, and kickstart is called with its
                    // default argument.
                    messaging.kickstart()
                } catch (e: Throwable) {
                    // The exception message is cut to its first 80 characters so the banner stays
                    // short.
                    _serverError.value = "서버 연결 실패: ${e.message?.take(80)}"
                }
            }
        }
    }

    /**
     * [KR] invite code 제출 처리.
     *   dialog를 닫고 kickstart를 한 번 시도한 뒤 messaging 활성 여부를 갱신한다.
     */
    fun submitInviteCode(code: String?) {
        // The dialog closes at once, before the network call, so a slow or failing kickstart does
        // not leave it open.
        _showInviteDialog.value = false
        viewModelScope.launch {
            try {
                // A blank code such as "  " becomes null, so kickstart gets either a non-blank
                // code or nothing.
                messaging.kickstart(code?.ifBlank { null })
            } catch (e: Throwable) {
                _serverError.value = "서버 연결 실패: ${e.message?.take(80)}"
            }
            // This runs even when kickstart threw. Messaging counts as enabled only once the
            // facade no longer reports a first launch.
            _isMessagingEnabled.value = !messaging.isFirstLaunch()
        }
    }

    /** [KR] 서버 연결 에러 배너 닫기. */
    fun dismissServerError() {
        _serverError.value = null
    }

    // ─── Conversation Lifecycle ───

    /**
     * [KR] 대화방을 보장하고 그 id를 onCreated로 전달.
     */
    fun startConversation(
        peerAccountId: String,
        peerName: String,
        onCreated: (String) -> Unit,
    ) {
        viewModelScope.launch {
            // Names are trimmed so that " bob " and "bob" resolve to the same conversation key.
            val id = repo.ensureConversation(
                peerAccountId.trim(),
                peerName.trim(),
            )
            // The callback runs inside viewModelScope after ensureConversation returns, and never
            // runs if that call throws.
            onCreated(id)
        }
    }

    /** [KR] 대화방 삭제. */
    fun deleteConversation(id: String) {
        viewModelScope.launch { repo.deleteConversation(id) }
    }

    /** [KR] 알림 토글. */
    fun toggleMute(id: String) {
        viewModelScope.launch { repo.toggleMute(id) }
    }

    // ─── Secret Room Password ───

    /** [KR] 비밀방 비밀번호 존재 여부 확인. */
    suspend fun hasSecretRoomPassword(): Boolean = identityRepo.getSecretRoomPasswordHash() != null

    /** [KR] 비밀번호 검증 (설정되지 않았으면 통과). */
    suspend fun verifySecretRoomPassword(password: String?): Boolean {
        // With no stored hash, every input passes, including null. With a stored hash, a null
        // password fails.
        val hash = identityRepo.getSecretRoomPasswordHash() ?: return true
        return com.solrafen.messenger.ui.common.HashUtils.verifyPassword(password ?: return false, hash)
    }

    /** [KR] 비밀번호 설정 (null 또는 공백이면 제거). */
    fun setSecretRoomPassword(password: String?) {
        viewModelScope.launch {
            // Null or blank input gives a null hash, and storing null removes the password.
            val hash = password?.ifBlank { null }?.let { pw ->
                com.solrafen.messenger.ui.common.HashUtils.hashPassword(pw)
            }
            identityRepo.setSecretRoomPassword(hash)
        }
    }

    /** [KR] 비밀모드 진입. */
    fun enterSecretMode() { _isSecretMode.value = true }

    /** [KR] 비밀모드 퇴장. */
    fun exitSecretMode() { _isSecretMode.value = false }

    // ─── Conversation Password ───

    /** [KR] 대화방의 비밀번호 hash 조회. */
    suspend fun getConversationPasswordHash(id: String?): String? =
        id?.let { repo.conversation(it) }?.passwordHash

    /** [KR] 대화방 비밀번호 검증 (설정되지 않았으면 통과). */
    fun verifyConversationPassword(id: String, password: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val conv = repo.conversation(id)
            // A missing conversation and a conversation with no password both give a null hash,
            // and either case reports true.
            val hash = conv?.passwordHash
            onResult(
                hash == null || com.solrafen.messenger.ui.common.HashUtils.verifyPassword(password, hash)
            )
        }
    }
}
