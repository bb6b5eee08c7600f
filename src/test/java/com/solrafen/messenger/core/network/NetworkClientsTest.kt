/*
 * Exercises the HTTP and WebSocket clients against the StandIn server without any UI. Tests cover
 * registration and lookup, prekey upload and fetch, relay push, pull and ack, DMs between two
 * signaling sockets, open rooms, paid invites and update download. register() makes a fresh
 * identity key for each account, so tests share the server but not accounts. Server refusals
 * surface as exceptions whose message carries the HTTP status, checked by substring.
 */
package com.solrafen.messenger.core.network

import android.app.Application
import com.solrafen.messenger.StandIn
import com.solrafen.messenger.core.identity.AccountManager
import com.solrafen.messenger.di.NetworkModule
import com.solrafen.messenger.shared.CreateOpenRoomRequest
import com.solrafen.messenger.shared.KyberPreKeyDto
import com.solrafen.messenger.shared.OneTimePreKeyDto
import com.solrafen.messenger.shared.PreKeyBundleUpload
import com.solrafen.messenger.shared.RegisterAccountRequest
import com.solrafen.messenger.shared.RelayEnvelopeUpload
import com.solrafen.messenger.shared.SignalingMessage
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.signal.libsignal.protocol.IdentityKeyPair

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkClientsTest {
    /**
     * Every client built here shares the base URL taken from StandIn.url.
     */
    private val base = StandIn.url
    private val http = NetworkModule.httpClient()
    private val identity = IdentityHttpClient(http, base)

    /**
     * Generates a new identity key pair, derives the account id from its public key and registers
     * it with routing token "rt-<id>". The default invite is issued by the server, so callers pass
     * their own only to test a refused or a paid invite. Returns the id.
     */
    private suspend fun register(invite: String? = StandIn.server.issueInvite()): String {
        val pub = IdentityKeyPair.generate().publicKey.serialize()
        val id = AccountManager.deriveAccountId(pub)
        identity.register(RegisterAccountRequest(id, Base64.getEncoder().encodeToString(pub), "rt-$id", inviteSentence = invite))
        return id
    }

    @Test
    fun registerThenLookupAndBadInviteIsRefused() = runBlocking {
        val id = register()
        assertEquals("rt-$id", identity.lookup(id)!!.routingToken)
        assertNull(identity.lookup("nobody"))
        // An invite sentence the server never issued: register must throw with a message naming
        // status 403.
        val refused = runCatching { register("사과 apple 바다 ocean") }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().contains("403"))
        // The dev invite must exist and register an account; a null from fetchDevInvite fails the
        // assertion.
        assertNotNull(identity.fetchDevInvite()?.let { register(it) })
    }

    @Test
    fun prekeyFetchesConsumeOneTimeKeys() = runBlocking {
        val id = register()
        val client = PreKeyHttpClient(http, base)
        // Uploads two one-time prekeys with ids 1 and 2 and one Kyber prekey with id 1.
        client.upload(PreKeyBundleUpload(id, 7, "ik", 1, "spk", "sig",
            listOf(OneTimePreKeyDto(1, "a"), OneTimePreKeyDto(2, "b")), listOf(KyberPreKeyDto(1, "k", "s"))))
        // Each fetch consumes one one-time key, so three fetches give ids 1, 2 and then none.
        assertEquals(listOf(1, 2, null), List(3) { client.fetch(id).oneTimePreKey?.keyId })
        // The Kyber prekey is still served after the one-time keys have run out.
        assertEquals(1, client.fetch(id).kyberPreKey!!.keyId)
    }

    @Test
    fun relayKeepsEnvelopesUntilAcked() = runBlocking {
        val relay = RelayClient(http, base)
        // Two envelopes for the same token, of types 2 and 3; pull returns both in push order.
        relay.push(RelayEnvelopeUpload("token-r", "Y3Q=", 2, 5))
        relay.push(RelayEnvelopeUpload("token-r", "Y3Q=", 3, 6))
        val pulled = relay.pull("token-r")
        assertEquals(listOf(2, 3), pulled.map { it.ciphertextType })
        // Acking only the first leaves only the second for the next pull.
        relay.ack("token-r", pulled[0].envelopeId)
        assertEquals(listOf(pulled[1].envelopeId), relay.pull("token-r").map { it.envelopeId })
    }

    @Test
    fun twoSignalingSocketsExchangeADm() = runBlocking {
        val scope = CoroutineScope(Dispatchers.IO)
        val alice = NetworkModule.signalingClient(http, base)
        // Bob gets his own HTTP client, so the two sockets do not share one.
        val bob = NetworkModule.signalingClient(NetworkModule.httpClient(), base)
        alice.connect("alice", scope)
        bob.connect("bob", scope)
        withTimeout(10_000) {
            alice.isConnected.first { it }
            bob.isConnected.first { it }
        }
        val dm = SignalingMessage.Dm("alice", "bob", "Y3Q=", 2, 9, "m-1")
        // The receive is started on the IO scope before sending, and the 200ms delay gives it time
        // to start collecting incoming, so the DM is not emitted before bob listens.
        val received = scope.async { withTimeout(10_000) { bob.incoming.first() } }
        delay(200)
        alice.send(dm)
        // Data-class equality shows every field of the DM arrived unchanged.
        assertEquals(dm, received.await())
        alice.close(); bob.close()
    }

    @Test
    fun openRoomCreateAndJoin() = runBlocking {
        // Creator alice plus bob makes two members; joining a missing room id returns success =
        // false rather than throwing.
        val room = identity.createOpenRoom(CreateOpenRoomRequest("lounge", creatorAccountId = "alice"))
        val joined = identity.joinOpenRoom(room.id, "bob")
        assertTrue(joined.success)
        assertEquals(setOf("alice", "bob"), joined.members.toSet())
        assertEquals(2, identity.listOpenRooms().first { it.id == room.id }.memberCount)
        assertEquals(false, identity.joinOpenRoom("missing", "bob").success)
    }

    @Test
    fun invitesAreFreeUntilTheLimitThenNeedTheQuotedCost() = runBlocking {
        val id = register()
        val invites = InviteHttpClient(http, base)
        // Five free invites use up the allowance; the quote then reports 5 used and a positive
        // cost for the next one.
        repeat(5) { invites.createInvite(id) }
        val quote = invites.quote(id)
        assertEquals(5, quote.distributionsUsed)
        assertTrue(quote.nextCostMicroGene > 0)
        // Without payment the sixth invite is refused with a message naming 402.
        assertTrue(runCatching { invites.createInvite(id) }.exceptionOrNull()!!.message!!.contains("402"))
        // Paying the quoted cost brings the count to 6, and the new sentence registers an account.
        val paid = invites.createInvite(id, quote.nextCostMicroGene)
        assertEquals(6, paid.distributionsUsedAfter)
        assertNotNull(register(paid.sentence))
    }

    @Test
    fun updateDownloadChecksItsHash() = runBlocking {
        // 200,000 bytes of a repeating 0..250 pattern, published as version 3, "1.3", under the
        // name netTest.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        StandIn.server.publishUpdate("netTest", 3, "1.3", apk)
        val client = AppUpdateClient(http, base)
        val manifest = client.getLatestManifest("netTest")!!
        val file = File.createTempFile("ota", ".apk")
        val result = client.downloadApk(manifest, file)
        assertTrue(result.isSuccess)
        assertEquals(apk.size.toLong(), file.length())
        // A manifest carrying a wrong sha256 makes the download fail, so the downloaded bytes are
        // checked against the hash.
        assertTrue(client.downloadApk(manifest.copy(sha256 = "00"), file).isFailure)
        // A name never published has no manifest.
        assertNull(client.getLatestManifest("none"))
    }
}
