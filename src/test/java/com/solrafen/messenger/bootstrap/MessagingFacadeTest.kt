/*
 * Exercises MessagingFacade against the test server. The tests cover registration with an invite,
 * a registered flag that survives an unreachable server, the outcome for an invite the server
 * never issued, and the registration lock. They also cover a text exchange with delivery and read
 * receipts, replies and typing between the app and another install, and the sync service pulling
 * relayed messages and sending the FCM token. Each test registers its own accounts with fresh
 * invites, and distinct OtherInstall names keep their storage apart.
 */
package com.solrafen.messenger.bootstrap

import android.content.Intent
import com.solrafen.messenger.MessengerApp
import com.solrafen.messenger.OtherInstall
import com.solrafen.messenger.StandIn
import com.solrafen.messenger.appFacade
import com.solrafen.messenger.eventually
import com.solrafen.messenger.core.storage.entities.MessageStatus
import com.solrafen.messenger.di.NetworkModule
import com.solrafen.messenger.service.MessageSyncService
import com.solrafen.messenger.ui.common.HashUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingFacadeTest {
    companion object {
        /** The app's graph reads the server address when MessengerApp starts, before any test body. */
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    @Test
    fun newInstallRegistersWithAnInviteAndUnlocks() = runBlocking<Unit> {
        val facade = appFacade()
        // A fresh account reports a first launch until kickstart registers it.
        assertTrue(facade.isFirstLaunch())
        facade.kickstart(StandIn.server.issueInvite())
        val id = facade.getOwnAccountId()
        assertFalse(facade.isFirstLaunch())
        assertTrue(facade.isReady().first())
        assertNotNull(StandIn.server.accounts[id])
        // A separate install's identity client must resolve the same id from the server.
        assertEquals(id, OtherInstall("probe").identityHttp.lookup(id)!!.accountId)

        // Started with the server out of reach, a registered account stays registered.
        val b = OtherInstall("offline").apply { facade().kickstart(StandIn.server.issueInvite()) }
        val http = NetworkModule.httpClient()
        val offline = NetworkModule.identityHttpClient(http, "http://localhost:1")
        BootstrapManager(b.identityRepo, b.db.signalKeyDao(), offline, NetworkModule.preKeyHttpClient(http, "http://localhost:1"), b.db.ownIdentityDao()).ensureBootstrapped()
        // ensureBootstrapped must leave registeredOnServer set when the server cannot be reached.
        assertTrue(b.identityRepo.bootstrap().registeredOnServer)
    }

    @Test
    fun badInviteFallsBackToTheDevInviteAndRegLockRefuses() = runBlocking<Unit> {
        val b = OtherInstall("locked")
        // The test expects kickstart to register even with an invite the server never issued.
        b.facade().kickstart("없는 초대 words here")
        val id = b.identityRepo.bootstrap().accountId
        assertNotNull(StandIn.server.accounts[id])

        val hash = HashUtils.sha256("2468")
        b.identityHttp.setRegLock(id, hash)
        // markUnregistered makes the next kickstart register again, which the lock set just before
        // must refuse.
        b.identityRepo.markUnregistered()
        val refused = runCatching { b.facade().kickstart() }.exceptionOrNull()
        // The refusal surfaces as an exception whose message carries reg_lock_required.
        assertTrue(refused?.message.orEmpty().contains("reg_lock_required"))
        // Storing the same PIN hash locally lets the next kickstart pass the lock.
        b.identityRepo.setRegLockPinHash(hash)
        b.facade().kickstart()
        assertFalse(b.facade().isFirstLaunch())
    }

    @Test
    fun twoAccountsExchangeTextReceiptsAndTyping() = runBlocking<Unit> {
        val a = appFacade()
        a.kickstart(StandIn.server.issueInvite())
        val bob = OtherInstall("bob")
        val b = bob.facade()
        b.kickstart(StandIn.server.issueInvite())
        val aId = a.getOwnAccountId(); val bId = b.getOwnAccountId()
        val aRepo = a.convRepo
        aRepo.ensureConversation(bId, "Bob")

        val sent = a.sendText(bId, "hello bob").getOrThrow()
        // No facade is passed to eventually, so b.pollIncoming inside the check pulls B's relay on
        // every try.
        eventually("bob stores it") { b.pollIncoming(); bob.convRepo.messageById(sent) }
        assertEquals("hello bob", bob.convRepo.messageById(sent)!!.body)
        // Unread is 1 because B has not marked the chat read yet.
        assertEquals(1, bob.convRepo.conversation(aId)!!.unread)

        eventually("delivery receipt") { a.pollIncoming(); aRepo.messageById(sent)?.status == MessageStatus.DELIVERED }
        b.markConversationRead(aId)
        // readByPeer is a Boolean, so eventually waits until it is true.
        eventually("read receipt") { a.pollIncoming(); aRepo.messageById(sent)?.readByPeer }

        // ReplyTarget carries the quoted message's id and text, and A's copy of the reply must
        // keep replyToId.
        val reply = b.sendText(aId, "hi alice", MessagingFacade.ReplyTarget(sent, "hello bob")).getOrThrow()
        eventually("alice stores the reply") { a.pollIncoming(); aRepo.messageById(reply) }
        assertEquals(sent, aRepo.messageById(reply)!!.replyToId)

        // Typing travels over signaling, so both sides must be connected first.
        eventually("both connected") { a.isSignalingConnected().first() && b.isSignalingConnected().first() }
        // The collector starts and gets 200 ms before A sends, so it is already listening when the
        // typing event arrives.
        val typing = async { withTimeout(10_000) { b.typingFromPeers.first() } }
        delay(200)
        a.sendTyping(bId, true)
        assertEquals(MessagingFacade.TypingEvent(aId, true), typing.await())
    }

    @Test
    fun syncServiceTickPullsRelayedMessagesAndRegistersTheFcmToken() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication() as MessengerApp
        // The service's own facade is the app's account here, and its periodic tick, not a manual
        // poll, must store the message.
        val service = Robolectric.buildService(MessageSyncService::class.java).create().get()
        service.messaging.kickstart(StandIn.server.issueInvite())
        val aId = service.messaging.getOwnAccountId()

        val b = OtherInstall("carol").facade()
        b.kickstart(StandIn.server.issueInvite())
        b.convRepo.ensureConversation(aId, "A")
        val sent = b.sendText(aId, "via relay").getOrThrow()
        eventually("the service's tick stores it") { service.convRepo.messageById(sent) }

        // Refreshing the token starts a service with an intent, and handing that intent to the
        // created service makes it send the token.
        app.onFcmTokenRefreshed("fcm-token-123")
        val intent: Intent = shadowOf(app).allStartedServices.last()
        service.onStartCommand(intent, 0, 2)
        // eventually returns true once the server's account record holds the token.
        assertTrue(eventually("token on the server") { StandIn.server.accounts[aId]?.fcmToken == "fcm-token-123" })
    }
}
