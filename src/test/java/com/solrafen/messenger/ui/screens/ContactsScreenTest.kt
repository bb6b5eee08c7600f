/*
 * Drives the contacts tab of MainActivity under Robolectric against StandIn.server. Before each
 * test, showTab sets up the account from a fresh invite, grants the contacts permission, registers
 * a phone book provider and runs one import with the sync tap. Tests then go past the UI, through
 * the activity's ContactsViewModel and through appFacade, to check several things: the normalised
 * numbers, the star, block and trust flags that must survive a re-import, the chat opened with a
 * matched contact, and what an invite charges or refunds.
 */
package com.solrafen.messenger.ui.screens

import android.Manifest
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.setContent
import com.solrafen.messenger.MainActivity
import com.solrafen.messenger.StandIn
import com.solrafen.messenger.Ui
import com.solrafen.messenger.appFacade
import com.solrafen.messenger.core.storage.DataLayerTest
import com.solrafen.messenger.eventually
import com.solrafen.messenger.core.network.InviteHttpClient
import com.solrafen.messenger.di.NetworkModule
import com.solrafen.messenger.ui.theme.MessengerTheme
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsScreenTest {
    companion object {
        /**
         * The first access to StandIn initializes it, so this happens before any test in the class
         * runs.
         */
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val facade = appFacade()
    /**
     * Set both by the screen's onOpenConversation and by the startChatWith callback, so it holds
     * the last conversation id opened either way.
     */
    private var opened: String? = null
    private lateinit var ui: Ui
    private lateinit var activity: MainActivity

    @Before
    fun showTab() = runBlocking {
        facade.kickstart(StandIn.server.issueInvite())
        // The permission and the provider must be in place before the sync tap below, because that
        // tap reads the phone book through ContactsContract, which Robolectric now routes to
        // DataLayerTest.PhoneBook.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(DataLayerTest.PhoneBook::class.java, ContactsContract.AUTHORITY)
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        activity.setContent { MessengerTheme { ContactsScreen(onOpenConversation = { opened = it }) } }
        ui = Ui(activity)
        ui.click("연락처 동기화")
        // Waiting for a known contact makes every test start only after the first import has
        // finished.
        ui.waitFor("Lee")
    }

    /**
     * Each read asks the activity's ViewModelStore, so repeated reads return one instance for the
     * life of the activity.
     */
    private val vm get() = ViewModelProvider(activity)[ContactsViewModel::class.java]

    @Test
    fun importShowsNormalisedContactsAndAFriendOpensItsChat() = runBlocking<Unit> {
        ui.waitFor("+821012345678")
        assertTrue(ui.texts().contains("초대할 수 있는 연락처 (2)"))
        assertTrue(ui.texts().contains("+821087654321"))
        val kim = vm.unmatched.value.first { it.displayName == "Kim" }
        // Kim is imported as unmatched. A copy with an account id and hasApp = true stands for a
        // contact who has the app, so the test expects a chat to open and a conversation to be
        // stored under the contact's name.
        vm.startChatWith(kim.copy(accountId = "acct-kim", hasApp = true)) { opened = it }
        eventually("chat opened") { opened }
        assertEquals("acct-kim", opened)
        assertEquals("Kim", facade.convRepo.conversation("acct-kim")!!.peerDisplayName)
    }

    @Test
    fun starAndBlockSurviveReimportAndTrustCycles() = runBlocking<Unit> {
        val phone = vm.unmatched.value.first { it.displayName == "Lee" }.phoneE164
        vm.toggleStar(phone); vm.toggleBlock(phone)
        // The loop sets the levels 1, 2, 0 and 1 ((it + 1) % 3 for it = 0..3), so the stored level
        // must be the last one written, 1.
        repeat(4) { vm.setTrustLevel(phone, (it + 1) % 3) }
        eventually("flags stored") { vm.unmatched.value.first { it.phoneE164 == phone }.let { it.starred && it.blocked && it.trustLevel == 1 } }
        // A second import of the same phone book must keep the stored flags instead of resetting
        // them.
        ui.click("연락처 동기화")
        ui.waitFor("총 2명 연락처")
        val lee = vm.unmatched.value.first { it.phoneE164 == phone }
        assertTrue(lee.starred && lee.blocked)
        assertEquals(1, lee.trustLevel)
    }

    @Test
    fun invitingANonUserPaysTheQuoteAndOpensTheSmsChooserAndRefundsAFailure() = runBlocking<Unit> {
        val id = facade.getOwnAccountId()
        val invites = InviteHttpClient(NetworkModule.httpClient(), StandIn.url)
        // Five invites are made directly over HTTP before the quote is asked for. The wallet is
        // then credited with exactly the quoted cost, so the balance covers one invite.
        repeat(5) { invites.createInvite(id) }
        val cost = invites.quote(id).nextCostMicroGene
        facade.mining.credit(cost)
        val before = facade.mining.balanceFlow.first()
        ui.click("초대")
        // The invite goes out as a chooser, and its EXTRA_INTENT is the SMS intent checked below.
        val chooser = eventually("sms chooser") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }
        val sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("smsto", sms.data!!.scheme)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("인증 문장: "))
        assertEquals(before - cost, facade.mining.balanceFlow.first())

        // Removing the account from StandIn.server makes the next invite fail. The finally block
        // puts it back so later tests still find it.
        val account = StandIn.server.accounts.remove(id)!!
        try {
            facade.mining.credit(cost * 2)
            val funded = facade.mining.balanceFlow.first()
            ui.click("초대")
            ui.waitFor("초대장 생성 실패")
            // The balance must match its value right after the 2 × cost credit, so no charge for
            // the failed invite may remain.
            assertEquals(funded, facade.mining.balanceFlow.first())
        } finally {
            StandIn.server.accounts[id] = account
        }
    }
}
