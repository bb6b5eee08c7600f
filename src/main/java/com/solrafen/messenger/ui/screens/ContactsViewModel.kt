/*
 * Drives the contacts screen: it exposes the device-synced contact lists, a status message, a busy
 * flag, the latest invite quote and a pending invite as state flows, and runs repository and
 * network calls in viewModelScope. Actions update these flows rather than return values, and
 * errors become status text instead of propagating. Invite creation first fetches a quote, may
 * debit the mining balance, then calls the invite endpoint and returns the debit with a credit if
 * that call fails.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.solrafen.messenger.contacts.ContactsRepository
import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.network.InviteHttpClient
import com.solrafen.messenger.core.storage.entities.ContactEntity
import com.solrafen.messenger.shared.DistributionQuoteResponse
import com.solrafen.messenger.token.MiningEngine
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ContactsViewModel @Inject constructor(
    private val repo: ContactsRepository,
    private val convRepo: ConversationRepository,
    private val inviteHttp: InviteHttpClient,
    private val identityRepo: IdentityRepository,
    private val mining: MiningEngine,
) : ViewModel() {

    /**
     * Eager sharing starts collecting when the view model is created, so the list is an empty list
     * until the repository's first emission.
     */
    val contacts: StateFlow<List<ContactEntity>> = repo.streamAppContacts()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val unmatched: StateFlow<List<ContactEntity>> = repo.streamUnmatched()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Holds only the latest message, so each new result replaces the previous one.
     */
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _invite = MutableStateFlow<InviteReady?>(null)
    val invite: StateFlow<InviteReady?> = _invite.asStateFlow()

    /**
     * Clears the pending invite so the UI shows it only once.
     */
    fun consumeInvite() { _invite.value = null }

    /**
     * 초대장 다운로드 베이스 URL.
     */
    val downloadBaseUrl: String = "https://download.example"

    /**
     * Pairs the chosen contact with the sentence text returned by the invite endpoint.
     */
    data class InviteReady(
        val contact: ContactEntity,
        val sentence: String,
    )

    /** 누적 분배 카운트와 다음 비용 — UI 표시용. */
    private val _quote = MutableStateFlow<DistributionQuoteResponse?>(null)
    val quote: StateFlow<DistributionQuoteResponse?> = _quote.asStateFlow()

    /**
     * On failure the previous quote stays in place and only the status changes.
     */
    fun refreshQuote() {
        viewModelScope.launch {
            try {
                val me = identityRepo.bootstrap()
                _quote.value = inviteHttp.quote(me.accountId)
            } catch (e: Throwable) {
                _status.value = "견적 조회 실패: ${e.message}"
            }
        }
    }

    fun hasReadContactsPermission(): Boolean = repo.hasReadContactsPermission()

    fun sync() {
        // While a sync is running, further calls return at once instead of starting a second one.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                val result = repo.syncFromDevice()
                // A repository error message takes precedence over the total and matched counts.
                _status.value = result.error
                    ?: "총 ${result.total}명 연락처, 그 중 ${result.matched}명 사용 중"
            } catch (e: Throwable) {
                _status.value = "동기화 실패: ${e.message}"
            } finally {
                // Runs on success and failure alike, so the busy flag cannot stay stuck at true.
                _busy.value = false
            }
        }
    }

    fun startChatWith(contact: ContactEntity, onCreated: (String) -> Unit) {
        // Contacts without an account ID are ignored, and onCreated is never called for them.
        val accountId = contact.accountId ?: return
        viewModelScope.launch {
            val conversationId = convRepo.ensureConversation(
                peerAccountId = accountId,
                peerDisplayName = contact.displayName,
            )
            onCreated(conversationId)
        }
    }

    fun toggleStar(phone: String) {
        viewModelScope.launch { repo.toggleStar(phone) }
    }

    fun toggleBlock(phone: String) {
        viewModelScope.launch { repo.toggleBlock(phone) }
    }

    /**
     * The level is passed through unchanged; no range check is made here.
     */
    fun setTrustLevel(phone: String, level: Int) {
        viewModelScope.launch { repo.setTrustLevel(phone, level) }
    }

    /**
     * 친구에게 초대장 발행. 호출 순서:
     *   1. 견적 조회 → distributionsUsed / nextCost
     *   2. allowed=false 면 중단
     *   3. nextCost > 0 면 로컬 잔액 검증 + 차감
     *   4. 초대장 발행
     * 발행 실패 시 차감 롤백.
     */
    fun createInviteFor(contact: ContactEntity) {
        // A fresh quote is fetched on every call rather than reusing the cached one, and it is
        // published before any checks.
        viewModelScope.launch {
            try {
                val me = identityRepo.bootstrap()
                val quote = inviteHttp.quote(me.accountId)
                _quote.value = quote
                if (!quote.allowed) {
                    // Shows usage against the cap, for example "(10/10)".
                    _status.value = "초대 한도 도달 (${quote.distributionsUsed}/${quote.hardCap})"
                    return@launch
                }
                val cost = quote.nextCostMicroGene
                // A cost of zero or less skips the balance check and the debit entirely.
                if (cost > 0) {
                    // 유료 분배 — 로컬 잔액 검증 + 차감
                    if (!mining.debit(cost)) {
                        // Cost is in micro-Gene (1 Gene = 1_000_000), shown exactly, so 2_500_000
                        // shows as "2.5 Gene".
                        val needed = java.math.BigDecimal.valueOf(cost, 6).stripTrailingZeros().toPlainString()
                        _status.value = "잔액 부족 (필요: $needed Gene)"
                        return@launch
                    }
                }
                // runCatching isolates only the invite call, so its failure can return the debit;
                // failures earlier in the sequence reach the outer catch, which issues no credit.
                val result = runCatching {
                    inviteHttp.createInvite(
                        inviterAccountId = me.accountId,
                        acknowledgedCostMicroGene = cost,
                    )
                }
                result.fold(
                    onSuccess = { response ->
                        // 카운트 동기화
                        _quote.value = quote.copy(distributionsUsed = response.distributionsUsedAfter, nextCostMicroGene = response.nextCostMicroGene)
                        _invite.value = InviteReady(contact, response.sentence)
                    },
                    onFailure = { err ->
                        if (cost > 0) mining.credit(cost)  // 차감 롤백
                        _status.value = "초대장 생성 실패: ${err.message}"
                    },
                )
            } catch (e: Throwable) {
                _status.value = "초대 처리 실패: ${e.message}"
            }
        }
    }
}
