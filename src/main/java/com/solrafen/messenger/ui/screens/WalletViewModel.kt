/*
 * Backs the wallet screen. It exposes the stored wallet and the 50 most recent usage events as
 * eagerly collected StateFlows, and turns user actions into coroutine calls on the mining engine,
 * the coin, identity and BTC HTTP clients, and the messaging facade. Each action reports its
 * outcome as a one-line message in one of three status flows, which the screen clears through the
 * matching consume method. The init block loads the own account id and chonsu first. Until chonsu
 * reads 0, isMaster is false and the master-only actions return without doing anything.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solrafen.messenger.bootstrap.MessagingFacade
import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.network.BtcHttpClient
import com.solrafen.messenger.core.network.CoinHttpClient
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.core.storage.dao.UsageEventDao
import com.solrafen.messenger.core.storage.dao.WalletDao
import com.solrafen.messenger.core.storage.entities.UsageEventEntity
import com.solrafen.messenger.core.storage.entities.WalletEntity
import com.solrafen.messenger.shared.BegCoinDto
import com.solrafen.messenger.shared.BegCoinRequest
import com.solrafen.messenger.shared.BtcStatusResponse
import com.solrafen.messenger.shared.ReconnectParentRequest
import com.solrafen.messenger.token.MiningEngine

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class WalletViewModel @Inject constructor(
    private val walletDao: WalletDao,
    private val usageDao: UsageEventDao,
    private val identityRepo: IdentityRepository,
    private val btcHttp: BtcHttpClient,
    private val messaging: MessagingFacade,
    val mining: MiningEngine,
    private val identityHttp: IdentityHttpClient,
    private val coinHttp: CoinHttpClient,
) : ViewModel() {
    /**
     * Eager sharing starts collecting at construction, so the value is already current when the
     * screen subscribes. It stays null until the DAO emits.
     */
    val wallet: StateFlow<WalletEntity?> = walletDao.stream().stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val recent: StateFlow<List<UsageEventEntity>> =
        usageDao.streamRecent(50).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // 자기 accountId.
    private val _ownAccountId = MutableStateFlow<String?>(null)
    val ownAccountId: StateFlow<String?> = _ownAccountId.asStateFlow()

    // 촌수: 진입 시 identity lookup 으로 한 번 fetch.
    private val _chonsu = MutableStateFlow<Int?>(null)
    val chonsu: StateFlow<Int?> = _chonsu.asStateFlow()

    // 송금/조르기/금고 결과 메시지 (성공/실패).
    private val _transferStatus = MutableStateFlow<String?>(null)
    val transferStatus: StateFlow<String?> = _transferStatus.asStateFlow()

    // 재연결 결과 메시지 (성공/실패).
    private val _reconnectStatus = MutableStateFlow<String?>(null)
    val reconnectStatus: StateFlow<String?> = _reconnectStatus.asStateFlow()

    // 마스터 측 '조르기' 큐. 마스터만 refresh 가능. 폴링 안 함 (필요할 때 직접 새로고침).
    private val _begRequests = MutableStateFlow<List<BegCoinDto>>(emptyList())
    val begRequests: StateFlow<List<BegCoinDto>> = _begRequests.asStateFlow()

    init {
        viewModelScope.launch {
            // Any failure in bootstrap or lookup is swallowed here. ownAccountId and chonsu then
            // stay null, which makes begForCoin and reconnect return early and keeps isMaster
            // false.
            runCatching {
                val id = identityRepo.bootstrap()
                _ownAccountId.value = id.accountId
                val me = identityHttp.lookup(id.accountId)
                // A null lookup result leaves chonsu null rather than setting any default.
                if (me != null) _chonsu.value = me.chonsu
                // 마스터라면 들어오자마자 큐를 한 번 채운다.
                if (isMaster()) refreshBegRequests()
            }
        }
    }

    /** 지갑 코인 → 금고 입금. */
    fun depositToVault(amountGene: Double) {
        viewModelScope.launch {
            // Converts whole units to micro units by multiplying by one million and truncating
            // toward zero. For example, 1.5 becomes 1_500_000 and 0.0000009 becomes 0.
            val micro = (amountGene * 1_000_000.0).toLong()
            val ok = mining.depositToVault(micro)
            if (!ok) _transferStatus.value = "금고 입금 실패 (잔액 부족)"
            else _transferStatus.value = "금고에 보관되었습니다."
        }
    }

    /** 금고 → 지갑 인출. */
    fun withdrawFromVault(amountGene: Double) {
        viewModelScope.launch {
            val micro = (amountGene * 1_000_000.0).toLong()
            // Uses the same truncating conversion as depositToVault, and the engine's boolean
            // alone decides which message is shown.
            val ok = mining.withdrawFromVault(micro)
            if (!ok) _transferStatus.value = "금고 출금 실패 (금고 잔액 부족)"
            else _transferStatus.value = "지갑으로 인출되었습니다."
        }
    }

    /** 마스터에게 코인 조르기 요청을 서버에 보낸다. */
    fun begForCoin(amountMicroGene: Long) {
        viewModelScope.launch {
            // Without a loaded account id the request is dropped silently and no status message is
            // set.
            val self = ownAccountId.value ?: return@launch
            runCatching {
                coinHttp.begCoin(BegCoinRequest(self, amountMicroGene))
                _transferStatus.value = "마스터에게 코인을 조르기 요청했습니다."
            }.onFailure {
                _transferStatus.value = "조르기 실패: ${it.message}"
            }
        }
    }

    /** 마스터 큐 새로고침. 마스터가 아니면 no-op. */
    fun refreshBegRequests() {
        // Anyone but the master returns before any request is made. refreshBtc and setBtcAddress
        // return the same way.
        if (!isMaster()) return
        viewModelScope.launch {
            runCatching {
                val rows = coinHttp.listBegRequests()
                _begRequests.value = rows
                // An empty list still replaces the queue but sets no message, so whatever status
                // was shown before stays visible.
                if (rows.isNotEmpty()) _transferStatus.value = "조르기 명단 ${rows.size}건을 불러왔습니다."
            }.onFailure {
                _transferStatus.value = "조르기 명단 로드 실패: ${it.message}"
            }
        }
    }

    /** 초대 문장으로 부모 계정과 다시 연결. */
    fun reconnect(inviteSentence: String) {
        viewModelScope.launch {
            val self = ownAccountId.value ?: return@launch
            runCatching {
                identityHttp.reconnectParent(ReconnectParentRequest(self, inviteSentence.trim()))
                _reconnectStatus.value = "재연결 성공! 마스터와 다시 연결되었습니다."
                // 촌수 재 fetch.
                // A failed lookup leaves the chonsu as it was; the reconnect itself succeeded.
                val me = runCatching { identityHttp.lookup(self) }.getOrNull()
                if (me != null) _chonsu.value = me.chonsu
            }.onFailure {
                _reconnectStatus.value = "재연결 실패: ${it.message}"
            }
        }
    }

    /**
     * Setting the flow back to null lets the screen show each reconnect message only once.
     */
    fun consumeReconnectStatus() { _reconnectStatus.value = null }

    /**
     * 마스터가 조르기 요청을 승인. 로컬 잔액에서 먼저 차감하고 서버에 승인을 알린다.
     * 서버 승인이 실패하면 차감한 금액을 되돌린다.
     */
    fun approveBeg(req: BegCoinDto, actualAmountMicroGene: Long) {
        viewModelScope.launch {
            // 1) 로컬 잔액에서 먼저 debit. 부족하면 중단.
            val ok = mining.debit(actualAmountMicroGene)
            if (!ok) {
                _transferStatus.value = "잔액이 부족합니다."
                return@launch
            }
            // 2) 서버에 승인 요청.
            runCatching {
                coinHttp.approveBegRequest(req.id, actualAmountMicroGene)
            }.onSuccess {
                // Shows only the first eight characters of the requester's id. take returns the
                // whole id when it is shorter.
                _transferStatus.value = "${req.fromAccountId.take(8)}에게 코인을 보냈습니다. (상위 촌수 수수료 자동 지급)"
                // Reloads the queue after a successful approval. When rows remain, that refresh
                // later sets its own message and overwrites this one.
                refreshBegRequests()
            }.onFailure {
                // 서버 승인 실패 — 차감한 금액을 되돌린다.
                mining.credit(actualAmountMicroGene)
                _transferStatus.value = "서버 승인 실패: ${it.message}"
            }
        }
    }

    /** 상대 계정으로 코인 송금. */
    fun sendCoin(toAccountId: String, amountMicroGene: Long) {
        viewModelScope.launch {
            // The facade call yields a Result, so no runCatching is used here. The recipient id is
            // trimmed before sending.
            messaging.sendCoin(toAccountId.trim(), amountMicroGene)
                .onSuccess { _transferStatus.value = "송금 완료" }
                .onFailure { _transferStatus.value = "송금 실패: ${it.message}" }
        }
    }

    fun consumeTransferStatus() { _transferStatus.value = null }

    private val _btc = MutableStateFlow<BtcStatusResponse?>(null)
    val btc: StateFlow<BtcStatusResponse?> = _btc.asStateFlow()

    private val _btcStatus = MutableStateFlow<String?>(null)
    val btcStatus: StateFlow<String?> = _btcStatus.asStateFlow()

    fun refreshBtc() {
        if (!isMaster()) return
        viewModelScope.launch {
            runCatching {
                // Takes the account id from a fresh bootstrap call instead of reading
                // ownAccountId.
                val id = identityRepo.bootstrap()
                _btc.value = btcHttp.status(id.accountId)
            }.onFailure { _btcStatus.value = "BTC 상태 조회 실패: ${it.message}" }
        }
    }

    fun setBtcAddress(address: String) {
        if (!isMaster()) return
        // Blank input is ignored without any status message. Otherwise the address is trimmed
        // before it is registered.
        if (address.isBlank()) return
        viewModelScope.launch {
            runCatching {
                val id = identityRepo.bootstrap()
                btcHttp.setAddress(id.accountId, address.trim())
                _btcStatus.value = "BTC 주소 등록됨. 10분 내 첫 폴링."
                // Re-reads the status right after registration so btc reflects the new address. If
                // this read fails, the failure message replaces the success message set just
                // above.
                _btc.value = btcHttp.status(id.accountId)
            }.onFailure { _btcStatus.value = "주소 등록 실패: ${it.message}" }
        }
    }

    fun consumeBtcStatus() { _btcStatus.value = null }

    /** The master is the account at chonsu 0; the master-only features are no-ops for everyone else. */
    fun isMaster(): Boolean = _chonsu.value == 0
}
