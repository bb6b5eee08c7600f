package com.solrafen.messenger.companion

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.solrafen.messenger.MainActivity
import com.solrafen.messenger.Pair2
import com.solrafen.messenger.StandIn
import com.solrafen.messenger.Ui
import com.solrafen.messenger.di.AppModule
import com.solrafen.messenger.eventually
import com.solrafen.messenger.shared.BridgeMessage
import com.solrafen.messenger.stubs.PcCompanionStandIn
import com.solrafen.messenger.ui.screens.SettingsScreen
import com.solrafen.messenger.ui.screens.SettingsViewModel
import com.solrafen.messenger.ui.theme.MessengerTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The h3000dp qualifier gives a screen 3000dp high, so every settings item, the scan entry
 * included, is laid out for the click.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class CompanionTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Opens settings, taps the QR scan entry, then answers the started scan activity with the link
     * as SCAN_RESULT; returns the activity and its Ui for later checks.
     */
    private fun scanInSettings(link: String): Pair<MainActivity, Ui> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        activity.setContent { MessengerTheme { SettingsScreen(onBugReports = {}) } }
        val ui = Ui(activity)
        ui.click("PC와 연동 (QR 스캔)")
        // The click started this request; its intent must be passed back for receiveResult to
        // route the result to it.
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", link))
        return activity to ui
    }

    @Test
    fun pairedPcGetsConversationsMessagesAndWalletAndSendsMessages() = runBlocking<Unit> {
        val p = Pair2("pc").register()
        val pc = PcCompanionStandIn().also { it.start() }
        val (_, ui) = scanInSettings(pc.pairingLink)
        ui.waitFor("PC와 연동됨")
        assertEquals(pc.companionToken, StandIn.server.companions[p.aId])
        assertEquals(pc.port, PairingStorage(app).load()!!.port)

        // pc.received collects all that the bridge sent; filterIsInstance picks the first message
        // of each kind, null until one arrives.
        val list = eventually("conversation list") { pc.received.filterIsInstance<BridgeMessage.ConversationListSync>().firstOrNull() }
        assertTrue(list.conversations.any { it.conversationId == p.bId && it.partnerName == "Bob" })
        eventually("wallet state") { pc.received.filterIsInstance<BridgeMessage.WalletState>().firstOrNull() }
        p.b.sendText(p.aId, "for the desk").getOrThrow()
        // Bob's text to p.aId must reach the PC as IncomingMsg with Bob's id as sender.
        val incoming = eventually("incoming forwarded", p.a) { pc.received.filterIsInstance<BridgeMessage.IncomingMsg>().firstOrNull() }
        assertEquals(p.bId to "for the desk", incoming.senderId to incoming.text)

        // The phone must send the PC's OutgoingMsg to p.bId: Bob's messages with p.aId show
        // delivery, and the bridge answers with an Ack whose success is polled.
        pc.send(BridgeMessage.OutgoingMsg(p.bId, p.bId, "typed on the PC"))
        eventually("bob gets it", p.b) { p.bob.convRepo.streamMessages(p.aId).first().any { it.body == "typed on the PC" } }
        eventually("ack") { pc.received.filterIsInstance<BridgeMessage.Ack>().firstOrNull()?.success }

        // After a restart the saved pairing connects again by itself.
        val restarted = CompanionBridge(p.a, AppModule.database(app).walletDao(), p.a.convRepo, PairingStorage(app))
        assertTrue(restarted.tryAutoPair())
        eventually("reconnected") { pc.connections.get() >= 2 }

        // A client that disconnected connects again.
        val client = LocalBridgeClient(PairingStorage(app).load()!!)
        client.connect()
        eventually("connected") { client.isConnected.value }
        // Disconnect then connect on the same client, which must come back connected.
        client.disconnect(); client.connect()
        eventually("connected again") { client.isConnected.value }
        client.disconnect()
        pc.stop()
    }

    @Test
    fun linkWithABadSecretDoesNotPair() = runBlocking<Unit> {
        val pc = PcCompanionStandIn().also { it.start() }
        // Only the secret parameter is replaced, leaving the rest of the link intact, so the
        // failure comes from the secret alone.
        val bad = pc.pairingLink.replace(Regex("secret=[^&]+"), "secret=@@not-base64@@")
        val (activity, ui) = scanInSettings(bad)
        ui.waitFor("연동 실패")
        assertNull(PairingStorage(app).load())
        assertEquals(0, pc.connections.get())
        // The status may be null or any text, but must not contain the paired marker.
        assertNull(ViewModelProvider(activity)[SettingsViewModel::class.java].companionStatus.value?.takeIf { "연동됨" in it })
        pc.stop()
    }
}
