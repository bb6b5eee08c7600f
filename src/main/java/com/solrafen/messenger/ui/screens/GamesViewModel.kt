/*
 * Runs a set of chance games against a random "master" draw and settles each one against the local
 * wallet. Every play call launches a coroutine that goes through prepareGame, then suspense, then
 * a random draw, then recordAndAdjust. prepareGame checks the bet range, the hourly count from
 * usage events, a balance covering bet plus 1% fee and the master account id, and then sends the
 * fee. suspense adds a 1.8 to 2.4 s pause flagged by isPlaying, and recordAndAdjust changes the
 * balance and logs a usage event. Results and rejections reach the UI as one-shot text in status,
 * which consumeStatus clears.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrafen.messenger.bootstrap.MessagingFacade
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.core.storage.dao.UsageEventDao
import com.solrafen.messenger.core.storage.dao.WalletDao
import com.solrafen.messenger.core.storage.entities.UsageEventEntity
import com.solrafen.messenger.core.storage.entities.WalletEntity
import com.solrafen.messenger.ui.common.GeneFormat
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Upper bound per play in micro-Gene; 5_000_000 matches the 5 Gene limit in the rejection message,
 * the same 1_000_000 divisor the result messages use.
 */
internal const val MAX_BET_MICRO = 5_000_000L

/**
 * Maximum plays within the trailing hour: with recentCount 20 the next play is rejected, with 19
 * it still passes.
 */
private const val HOURLY_LIMIT = 20

/**
 * A divisor, not a percentage: fee = bet / 100, truncated toward zero, so bets below 100
 * micro-Gene yield a fee of 0.
 */
private const val FEE_RATE = 100L

/**
 * 게임 화면 ViewModel.
 *
 * - 베트: 최대 5 Gene/회, 1시간당 20회 (usage_events 카운팅으로 확인).
 * - 수수료: 매 판 베트액의 1% 를 마스터 노드에 [MessagingFacade.sendCoin] 으로 송금.
 * - 승패 결과는 [WalletDao.adjust] 로 로컬 잔액에 바로 반영.
 */
@HiltViewModel
class GamesViewModel @Inject constructor(
    private val walletDao: WalletDao,
    private val usageDao: UsageEventDao,
    private val identityHttp: IdentityHttpClient,
    private val messaging: MessagingFacade,
) : ViewModel() {

    /**
     * Shared eagerly from viewModelScope so the balance is collected before any screen subscribes;
     * it is null until the DAO's first emission.
     */
    val wallet: StateFlow<WalletEntity?> = walletDao.stream()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Latest user-facing message, set either by a rejection in prepareGame or by a game result; it
     * stays set until consumeStatus clears it.
     */
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    /**
     * True only during suspense's delay, so the UI can show a pending state between fee payment
     * and result.
     */
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Call after showing a message so the same text is not shown again; a later message replaces
     * the null.
     */
    fun consumeStatus() { _status.value = null }

    /**
     * Only a found id is cached; a failed or empty lookup leaves it null, so the next game retries
     * the network call.
     */
    private var masterIdCache: String? = null
    private suspend fun getMasterId(): String? {
        if (masterIdCache != null) return masterIdCache
        // runCatching turns any failure of listDevPeers into null, which ends in the "master not
        // found" rejection.
        val peers = runCatching { identityHttp.listDevPeers() }.getOrNull()
        masterIdCache = peers?.firstOrNull { it.isMaster }?.accountId
        return masterIdCache
    }

    /**
     * Runs its checks in order and returns false after setting status at the first failure; the
     * fee is sent last, so no coin leaves the wallet unless every earlier check passed. For
     * example, a bet of 2_000_000 needs a balance of 2_020_000 and sends 20_000 to the master.
     */
    private suspend fun prepareGame(betMicro: Long): Boolean {
        if (betMicro <= 0L) {
            _status.value = "베트 금액을 입력해주세요."
            return false
        }
        if (betMicro > MAX_BET_MICRO) {
            _status.value = "베트 한도는 1회 5 Gene 입니다."
            return false
        }

        // 최근 1시간 게임 횟수 제한 (20회)
        val nowTime = System.currentTimeMillis()
        // Trailing window of one hour, 3_600_000 ms before now.
        val windowStart = nowTime - 60 * 60 * 1000L
        val recentCount = usageDao.countGamesSince(windowStart)
        if (recentCount >= HOURLY_LIMIT) {
            _status.value = "시간당 게임 한도(20회)를 초과했습니다. 잠시 후 다시 시도해주세요."
            return false
        }

        // wallet check & fee
        val fee = betMicro / FEE_RATE
        // With the maximum bet of 5_000_000 the fee is 50_000, so required is 5_050_000.
        val required = betMicro + fee
        val walletNow = walletDao.get()
        // A missing wallet counts as a zero balance, so any positive requirement is rejected.
        val balance = walletNow?.balanceMicroGene ?: 0L
        if (balance < required) {
            _status.value = "잔액이 부족합니다. (베트 + 수수료 1%)"
            return false
        }

        // master check
        val masterId = getMasterId()
        if (masterId == null) {
            _status.value = "마스터 정보를 찾을 수 없습니다."
            return false
        }

        // submit fee
        if (fee > 0) {
            // Only the result's exception is inspected; on failure the game stops before any draw
            // and the message includes the exception text.
            val sent = messaging.sendCoin(masterId, fee)
            val ex = sent.exceptionOrNull()
            if (ex != null) {
                _status.value = "수수료 전송 실패: ${ex.message}"
                return false
            }
        }
        return true
    }

    /**
     * Holds isPlaying true for a random 1800 to 2400 ms, both ends inclusive, before the outcome
     * is drawn.
     */
    private suspend fun suspense() {
        _isPlaying.value = true
        delay(1800L + (0..600L).random()) // 1.8~2.4s
        _isPlaying.value = false
    }

    /**
     * Applies the signed profit to the wallet and appends one usage event per game, draws
     * included, typed like game_rps_win or game_dice_draw, with the profit stored in
     * mintedMicroGene (negative for losses).
     */
    private suspend fun recordAndAdjust(gameType: String, winType: String, profitMicro: Long) {
        // Draws skip the wallet call; the flag passed along with the amount is true for gains and
        // false for losses.
        if (profitMicro != 0L) {
            walletDao.adjust(profitMicro, profitMicro > 0L)
        }
        // 게임 결과를 usage_events 에 기록
        usageDao.insert(
            UsageEventEntity(
                type = "game_${gameType}_$winType",
                timestampMs = System.currentTimeMillis(),
                mintedMicroGene = profitMicro
            )
        )
    }

    /**
     * userChoice must be 0, 1 or 2 because it indexes names; a draw leaves the balance unchanged
     * apart from the fee already sent in prepareGame.
     */
    fun playRps(userChoice: Int, betMicro: Long) { // 0: 가위, 1: 바위, 2: 보
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()

            val fee = betMicro / FEE_RATE
            // The master's pick is uniform over 0..2 and independent of the user's choice.
            val master = (0..2).random()
            
            val names = listOf("가위", "바위", "보")
            val userStr = names[userChoice]
            val masterStr = names[master]

            // Adding 3 keeps the difference non-negative before the modulo. User 1 (rock) against
            // master 0 gives 1, a win; user 0 against master 2 gives 1; user 0 against master 1
            // gives 2, a loss; equal picks give 0.
            val result = (userChoice - master + 3) % 3 // 0: 비김, 1: 이김, 2: 짐
            when (result) {
                0 -> { // 비김
                    recordAndAdjust("rps", "draw", 0L)
                    _status.value = "비겼습니다! (나: $userStr / 마스터: $masterStr) 수수료 ${GeneFormat.formatMicroGene(fee)} µGene 지급"
                }
                1 -> { // 이김
                    // Even-money win: the profit equals the bet, so a bet of 1_500_000 is shown as
                    // 1.5 Gene.
                    recordAndAdjust("rps", "win", betMicro)
                    val profit = betMicro / 1_000_000.0
                    _status.value = "이겼습니다! 🎉 +${GeneFormat.formatGene(profit)} Gene\n(나: $userStr / 마스터: $masterStr)"
                }
                2 -> { // 짐
                    recordAndAdjust("rps", "loss", -betMicro)
                    val loss = betMicro / 1_000_000.0
                    _status.value = "졌습니다... -${GeneFormat.formatGene(loss)} Gene\n(나: $userStr / 마스터: $masterStr)"
                }
            }
        }
    }

    /**
     * userChoice 0 or 1 indexes names; matching the random side is an even-money win, and anything
     * else loses the bet.
     */
    fun playCoin(userChoice: Int, betMicro: Long) { // 0: 앞면, 1: 뒷면
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()
            
            val master = (0..1).random()
            val names = listOf("앞면", "뒷면")
            val userStr = names[userChoice]
            val masterStr = names[master]

            if (userChoice == master) { // 이김
                recordAndAdjust("coin", "win", betMicro)
                val profit = betMicro / 1_000_000.0
                _status.value = "이겼습니다! 🎉 +${GeneFormat.formatGene(profit)} Gene\n(결과: $masterStr)"
            } else { // 짐
                recordAndAdjust("coin", "loss", -betMicro)
                val loss = betMicro / 1_000_000.0
                _status.value = "졌습니다... -${GeneFormat.formatGene(loss)} Gene\n(결과: $masterStr, 내 선택: $userStr)"
            }
        }
    }

    fun playOddEven(userChoice: Int, betMicro: Long) { // 0: 홀, 1: 짝
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()
            
            // The parity of a number from 1 to 10 gives even odds, with five even and five odd
            // values.
            val num = (1..10).random()
            val isMasterEven = num % 2 == 0
            // Only 1 means even; every other value is treated as odd.
            val user = userChoice == 1 // 1:짝, 0:홀
            
            val oddStr = "홀"
            val evenStr = "짝"
            val names = listOf("홀", "짝")

            // Loses when the drawn parity differs from the guess.
            if (isMasterEven != user) { // 졌음
                recordAndAdjust("oddeven", "loss", -betMicro)
                val loss = betMicro / 1_000_000.0
                val numParity = if (isMasterEven) evenStr else oddStr
                _status.value = "졌습니다... -${GeneFormat.formatGene(loss)} Gene\n(숫자: $num — $numParity, 내 선택: ${names[userChoice]})"
            } else { // 이김
                recordAndAdjust("oddeven", "win", betMicro)
                val profit = betMicro / 1_000_000.0
                val numParity = if (isMasterEven) evenStr else oddStr
                _status.value = "이겼습니다! 🎉 +${GeneFormat.formatGene(profit)} Gene\n(숫자: $num — $numParity)"
            }
        }
    }

    /**
     * Only 0 picks high (6..10); any other value picks low (1..5), and each side covers five of
     * the ten numbers.
     */
    fun playUpDown(userChoice: Int, betMicro: Long) { // 0: 높음(6~10), 그 외: 낮음(1~5)
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()
            
            val num = (1..10).random()
            val isUp = num >= 6
            val user = userChoice == 0

            if (isUp != user) { // 졌음
                recordAndAdjust("updown", "loss", -betMicro)
                val loss = betMicro / 1_000_000.0
                val numSide = if (isUp) "높음" else "낮음"
                val userStr = if (user) "높음" else "낮음"
                _status.value = "졌습니다... -${GeneFormat.formatGene(loss)} Gene\n(숫자: $num — $numSide, 내 선택: $userStr)"
            } else { // 이김
                recordAndAdjust("updown", "win", betMicro)
                val profit = betMicro / 1_000_000.0
                val numSide = if (isUp) "높음(6~10)" else "낮음(1~5)"
                _status.value = "이겼습니다! 🎉 +${GeneFormat.formatGene(profit)} Gene\n(숫자: $num — $numSide)"
            }
        }
    }

    /**
     * Takes no input besides the bet. Both numbers are drawn independently from 1..13 and mapped
     * by index minus one, so 1 is A and 13 is K. Ties, 13 of 169 pairs, are draws.
     */
    fun playCard(betMicro: Long) { // 카드 (A~K 13장)
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()
            
            val fee = betMicro / FEE_RATE
            val ranks = listOf("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")
            val user = (1..13).random()
            val master = (1..13).random()

            val userCard = ranks[user - 1]
            val masterCard = ranks[master - 1]

            // The comparison uses the drawn numbers, so A is the lowest rank.
            if (user > master) { // 이김
                recordAndAdjust("card", "win", betMicro)
                val profit = betMicro / 1_000_000.0
                _status.value = "이겼습니다! 🎉 +${GeneFormat.formatGene(profit)} Gene\n(내 카드: $userCard / 마스터: $masterCard)"
            } else if (user < master) { // 졌음
                recordAndAdjust("card", "loss", -betMicro)
                val loss = betMicro / 1_000_000.0
                _status.value = "졌습니다... -${GeneFormat.formatGene(loss)} Gene\n(내 카드: $userCard / 마스터: $masterCard)"
            } else { // 무승부
                recordAndAdjust("card", "draw", 0L)
                _status.value = "무승부! (내 카드: $userCard / 마스터: $masterCard) 수수료 ${GeneFormat.formatMicroGene(fee)} µGene 지급"
            }
        }
    }

    /**
     * Two independent 1..6 rolls: the higher one wins even money, and equal rolls, 6 of the 36
     * pairs, are draws.
     */
    fun playDice(betMicro: Long) { // 주사위 (1~6)
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()
            
            val fee = betMicro / FEE_RATE
            val user = (1..6).random()
            val master = (1..6).random()

            if (user > master) { // 이김
                recordAndAdjust("dice", "win", betMicro)
                val profit = betMicro / 1_000_000.0
                _status.value = "이겼습니다! 🎉 +${GeneFormat.formatGene(profit)} Gene\n(내 주사위: $user / 마스터: $master)"
            } else if (user < master) { // 졌음
                recordAndAdjust("dice", "loss", -betMicro)
                val loss = betMicro / 1_000_000.0
                _status.value = "졌습니다... -${GeneFormat.formatGene(loss)} Gene\n(내 주사위: $user / 마스터: $master)"
            } else { // 무승부
                recordAndAdjust("dice", "draw", 0L)
                _status.value = "무승부! ($user vs $master) 수수료 ${GeneFormat.formatMicroGene(fee)} µGene 지급"
            }
        }
    }

    /**
     * userChoice 0..2 is compared with one random winning index; the +1 only changes the numbers
     * shown.
     */
    fun playLadder(userChoice: Int, betMicro: Long) { // 0, 1, 2
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()
            
            val winIdx = (0..2).random()
            val isWin = userChoice == winIdx

            if (isWin) { // 이김
                // A win adds twice the bet as profit, so a bet of 1_000_000 gives +2_000_000; a
                // loss removes just the bet.
                val payout = betMicro * 2
                recordAndAdjust("ladder", "win", payout)
                val profit = payout / 1_000_000.0
                _status.value = "이겼습니다! 🎉 +${GeneFormat.formatGene(profit)} Gene\n(${userChoice + 1}번 사다리 당첨!)"
            } else { // 졌음
                recordAndAdjust("ladder", "loss", -betMicro)
                val loss = betMicro / 1_000_000.0
                _status.value = "졌습니다... -${GeneFormat.formatGene(loss)} Gene\n(당첨: ${winIdx + 1}번 사다리, 내 선택: ${userChoice + 1}번)"
            }
        }
    }

    /**
     * userChoice 0..4 is shifted to 1..5 to compare with the winning number.
     */
    fun playNumber(userChoice: Int, betMicro: Long) { // 0~4 (숫자 1~5)
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()
            
            val winNum = (1..5).random()
            val user = userChoice + 1
            val isWin = winNum == user

            if (isWin) { // 이김
                // Pays four times the bet as profit on a one-in-five guess; a miss removes the
                // bet.
                val payout = betMicro * 4
                recordAndAdjust("number", "win", payout)
                val profit = payout / 1_000_000.0
                _status.value = "맞췄습니다! 🎉 +${GeneFormat.formatGene(profit)} Gene\n(정답: $winNum)"
            } else { // 졌음
                recordAndAdjust("number", "loss", -betMicro)
                val loss = betMicro / 1_000_000.0
                _status.value = "틀렸습니다... -${GeneFormat.formatGene(loss)} Gene\n(정답: $winNum, 내 선택: $user)"
            }
        }
    }

    /**
     * Same one-in-five structure as playNumber but on indexes 0..4; a hit adds four times the bet.
     */
    fun playBox(userChoice: Int, betMicro: Long) { // 0~4
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()
            
            val winIdx = (0..4).random()
            val isWin = userChoice == winIdx

            if (isWin) { // 이김
                val payout = betMicro * 4
                recordAndAdjust("box", "win", payout)
                val profit = payout / 1_000_000.0
                _status.value = "당첨! 🎉 +${GeneFormat.formatGene(profit)} Gene\n(${userChoice + 1}번 상자에 선물이!)"
            } else { // 졌음
                recordAndAdjust("box", "loss", -betMicro)
                val loss = betMicro / 1_000_000.0
                _status.value = "꽝... -${GeneFormat.formatGene(loss)} Gene\n(당첨: ${winIdx + 1}번 상자, 내 선택: ${userChoice + 1}번)"
            }
        }
    }

    /**
     * Three independent reels of five symbols: all equal pays twenty times the bet, any pair is a
     * zero-profit draw, and all different loses the bet.
     */
    fun playSlots(betMicro: Long) { // 슬롯머신 (5개 심볼)
        viewModelScope.launch {
            if (!prepareGame(betMicro)) return@launch
            suspense()
            
            val fee = betMicro / FEE_RATE
            val s1 = (1..5).random()
            val s2 = (1..5).random()
            val s3 = (1..5).random()

            val combo = "$s1 | $s2 | $s3"

            // 5 of the 125 combinations match on all three reels, for example 3 | 3 | 3.
            if (s1 == s2 && s2 == s3) { // 3개 일치 BIG WIN (20배)
                val payout = betMicro * 20
                recordAndAdjust("slots", "win", payout)
                val profit = payout / 1_000_000.0
                _status.value = "잭팟! 🎰🎉 +${GeneFormat.formatGene(profit)} Gene\n[ $combo ]"
            } else if (s1 == s2 || s2 == s3 || s1 == s3) { // 2개 일치 무승부
                recordAndAdjust("slots", "draw", 0L) // 원금 보전
                _status.value = "아쉽게 2개 일치! 수수료 ${GeneFormat.formatMicroGene(fee)} µGene 지급\n[ $combo ]"
            } else { // 전체 불일치 졌음
                recordAndAdjust("slots", "loss", -betMicro)
                val loss = betMicro / 1_000_000.0
                _status.value = "꽝... -${GeneFormat.formatGene(loss)} Gene\n[ $combo ]"
            }
        }
    }
}
