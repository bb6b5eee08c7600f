/*
 * Runs the wallet and games screens against StandIn.server with the app's own facade. It reads the
 * first value of balanceFlow as the balance in micro Gene, where 1,000,000 is one Gene. Each test
 * sets up the account from an invite and composes one screen into a fresh MainActivity through
 * show. It then acts through labels, text fields or the screen's view model and waits with
 * eventually for the balances on both sides. finish closes that activity after every test. The
 * games test also writes usage rows straight into the app database to reach the hourly game limit.
 */
package com.solrafen.messenger.ui.screens

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import com.solrafen.messenger.MainActivity
import com.solrafen.messenger.OtherInstall
import com.solrafen.messenger.StandIn
import com.solrafen.messenger.Ui
import com.solrafen.messenger.appFacade
import com.solrafen.messenger.core.network.CoinHttpClient
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.core.network.InviteHttpClient
import com.solrafen.messenger.core.storage.entities.UsageEventEntity
import com.solrafen.messenger.di.AppModule
import com.solrafen.messenger.di.NetworkModule
import com.solrafen.messenger.eventually
import com.solrafen.messenger.shared.BegCoinRequest
import com.solrafen.messenger.ui.theme.MessengerTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class WalletGamesTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    /** The app's account, registered as a master (a root invite), and its wallet tab. */
    private val facade = appFacade()
    private lateinit var activity: MainActivity

    /**
     * Stores the activity so finish and the ViewModelProvider lookups can reach it.
     */
    private fun show(content: @Composable () -> Unit): Ui {
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        activity.setContent { MessengerTheme { content() } }
        return Ui(activity)
    }

    /** Ends the screen (and its running animations), so nothing is left mid-frame for the next test. */
    @After
    fun finish() {
        // Skipped when a test never called show. Idling the main looper lets the finish run
        // through before the next test.
        if (::activity.isInitialized) { activity.finish(); shadowOf(android.os.Looper.getMainLooper()).idle() }
    }

    /**
     * This is the spendable balance: vault holdings are not in it, as the numbers below show.
     */
    private suspend fun balance() = facade.mining.balanceFlow.first()

    @Test
    fun walletShowsBalanceAndChonsuAndMovesCoinThroughTheVaultAndToAnotherAccount() = runBlocking<Unit> {
        facade.kickstart(StandIn.server.issueInvite())
        val ui = show { WalletScreen() }
        ui.waitFor("10 Gene")
        ui.waitFor("★ 본인이 마스터입니다")
        ui.click("입금"); ui.type("4"); ui.click("확인")
        ui.waitFor("금고: 4 Gene")
        ui.click("인출"); ui.type("1.5"); ui.click("확인")
        ui.waitFor("금고: 2.5 Gene")
        // The account starts with 10 Gene, puts 4 into the vault and takes 1.5 back: 10 − 4 + 1.5
        // = 7.5 Gene, which is 7,500,000 micro Gene.
        assertEquals(7_500_000L, balance())

        val bob = OtherInstall("payee").facade()
        bob.kickstart(StandIn.server.issueInvite())
        eventually("bob connected") { bob.isSignalingConnected().first() }
        // Field 0 takes the payee's account id and field 1 the amount.
        ui.click("보내기"); ui.type(bob.getOwnAccountId(), 0); ui.type("2", 1); ui.click("확인")
        ui.waitFor("송금 완료")
        // Bob starts with 10 Gene and receives 2, giving 12,000,000. The sender drops from 7.5 to
        // 5.5 Gene.
        eventually("bob credited") { bob.mining.balanceFlow.first() == 12_000_000L }
        assertEquals(5_500_000L, balance())
    }

    @Test
    fun mastersBegQueueApprovalPaysTheNetAndBtcStatusShows() = runBlocking<Unit> {
        facade.kickstart(StandIn.server.issueInvite())
        val masterId = facade.getOwnAccountId()
        val child = OtherInstall("child").facade()
        // An invite from this account makes the child register below it.
        val invite = InviteHttpClient(NetworkModule.httpClient(), StandIn.url).createInvite(masterId).sentence
        child.kickstart(invite)
        eventually("child connected") { child.isSignalingConnected().first() }
        val childId = child.getOwnAccountId()
        // The child asks for 3 Gene over HTTP, and a BTC payment of 20,000 sat is recorded for the
        // master. This gives both the queue and the BTC status something to show.
        CoinHttpClient(NetworkModule.httpClient(), StandIn.url).begCoin(BegCoinRequest(childId, 3_000_000L))
        StandIn.server.recordBtcPayment(masterId, "tx-standin-1", 20_000L)

        val ui = show { WalletScreen() }
        ui.waitFor("조르기 대기")
        ui.click("새로고침")
        // Queue rows show the first 8 characters of the requester id and the amount.
        ui.waitFor("${childId.take(8)} · 3 Gene")
        ui.click("승인")
        ui.waitFor("요청자 수령액: 2.997 Gene")
        // The net amount appears after the first tap, and only the second tap is followed by the
        // balance checks. 0.1% of 3,000,000 is 3,000. So the child gets 2,997,000, and the master,
        // starting at 12,000,000, ends at 12,000,000 − 3,000,000 + 3,000 = 9,003,000.
        ui.click("승인")
        // One upline level (the master) keeps 0.1%: the child gets 2.997 Gene.
        eventually("child credited") { child.mining.balanceFlow.first() == 10_000_000L + 2_997_000L }
        // The master also got the 2 Gene distribution reward when the child registered with its invite.
        eventually("master paid 3 Gene and got the fee") { balance() == 12_000_000L - 3_000_000L + 3_000L }
        // The recorded 20,000 sat is shown with a thousands separator.
        ui.waitFor("총 수령: 20,000 sat")
    }

    @Test
    fun gamesApplyTheResultAndRefuseOverBalanceAndThe21stGameInAnHour() = runBlocking<Unit> {
        // Another install becomes a master through a root invite, and this account then registers
        // under it.
        val master = OtherInstall("gamemaster").facade().also { it.kickstart(StandIn.server.issueInvite()) }
        facade.kickstart(InviteHttpClient(NetworkModule.httpClient(), StandIn.url).createInvite(master.getOwnAccountId()).sentence)
        // The 1% fee goes to the first master the server lists; it stays here only when that is this account.
        val masterId = IdentityHttpClient(NetworkModule.httpClient(), StandIn.url).listDevPeers().first { it.isMaster }.accountId
        // 1% of the 1,000,000 bet is 10,000 micro Gene.
        val fee = if (masterId == facade.getOwnAccountId()) 0L else 10_000L
        show { GamesScreen() }
        val vm = ViewModelProvider(activity)[GamesViewModel::class.java]
        val before = balance()
        vm.playCoin(0, 1_000_000L)
        // The fee goes to the master first, then the result is applied: won or lost, 1 Gene.
        val outcomes = setOf(before - fee + 1_000_000L, before - fee - 1_000_000L)
        eventually("played") { balance() in outcomes }
        val after = balance()

        // Everything but 1 Gene moves to the vault, so the 2 Gene dice bet is over balance.
        facade.mining.depositToVault(after - 1_000_000L)
        vm.playDice(2_000_000L)
        eventually("refused over balance") { vm.status.value?.contains("잔액이 부족") }

        val db = AppModule.database(RuntimeEnvironment.getApplication())
        repeat(20) { db.usageEventDao().insert(UsageEventEntity(type = "game_coin_loss", timestampMs = System.currentTimeMillis(), mintedMicroGene = -1)) }
        // This separate database handle is closed once the rows are in.
        db.close()
        vm.consumeStatus()
        // A 0.1 Gene bet fits the remaining 1 Gene balance, so only the hourly limit can refuse
        // it.
        vm.playCoin(1, 100_000L)
        eventually<Any>("refused the 21st") { vm.status.value?.contains("시간당 게임 한도") }
    }
}
