/*
 * Checks the Room database and the repositories built on it under Robolectric. Tests cover
 * conversations and messages, Signal key storage, stickers, usage events, the device's own
 * identity, the wallet kept by MiningEngine, and contacts imported from a fake phone book. Each
 * test uses the database from AppModule.database(app), which is closed after every test, and the
 * identity test closes and reopens it to show data survives. The contacts test registers PhoneBook
 * as the ContactsContract provider, so ContactsRepository imports its two fixed rows.
 */
package com.solrafen.messenger.core.storage

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.solrafen.messenger.contacts.ContactsRepository
import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.storage.entities.ContactEntity
import com.solrafen.messenger.core.storage.entities.MessageEntity
import com.solrafen.messenger.core.storage.entities.MessageStatus
import com.solrafen.messenger.core.storage.entities.SignalIdentityEntity
import com.solrafen.messenger.core.storage.entities.SignalKyberPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalSessionEntity
import com.solrafen.messenger.core.storage.entities.SignalSignedPreKeyEntity
import com.solrafen.messenger.core.storage.entities.UsageEventEntity
import com.solrafen.messenger.di.AppModule
import com.solrafen.messenger.token.MiningEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A var because the identity test replaces it with a reopened database, so close() closes
     * whichever is current.
     */
    private var db = AppModule.database(app)

    /**
     * Runs after every test.
     */
    @After fun close() = db.close()

    @Test
    fun conversationsAndMessagesStoreAndReadBack() = runBlocking {
        val repo = ConversationRepository(db.conversationDao(), db.messageDao())
        // With a null name the display name ends up as the peer id, as checked below.
        repo.ensureConversation("peer-1", null)
        val groupId = repo.createGroup("team", listOf("peer-1", "peer-2"))
        assertEquals("peer-1", repo.conversation("peer-1")!!.peerDisplayName)
        // Group members are stored as one comma-joined string in the order given.
        assertEquals("peer-1,peer-2", repo.conversation(groupId)!!.memberAccountIdsCsv)
        // Only direct conversations are listed, so the group's id is absent.
        assertEquals(listOf("peer-1"), db.conversationDao().listDirectPeerIds())

        // Marking peer-1 secret moves it from streamConversations to streamSecretConversations,
        // while the group stays in the normal list.
        db.conversationDao().updateSecretStatus("peer-1", true)
        assertEquals(listOf(groupId), repo.streamConversations().first().map { it.id })
        assertEquals(listOf("peer-1"), repo.streamSecretConversations().first().map { it.id })

        val messages = db.messageDao()
        messages.upsert(MessageEntity("m1", "peer-1", "me", "hi", 100, MessageStatus.SENT, isOutgoing = true))
        messages.upsert(MessageEntity("m2", "peer-1", "peer-1", "yo", 200, MessageStatus.RECEIVED, isOutgoing = false))
        messages.upsert(MessageEntity("m3", "peer-1", "me", "later", 300, MessageStatus.SENT, isOutgoing = true))
        // Outgoing messages up to timestamp 200 become DELIVERED: m1 at 100 does, m3 at 300 stays
        // SENT, and m2, being incoming, is untouched.
        messages.markOutgoingDeliveredUpTo("peer-1", 200, MessageStatus.DELIVERED)
        messages.markReadByPeer("m1")
        // Only outgoing messages take the read mark: m1 gets readByPeer, incoming m2 does not.
        messages.markReadByPeer("m2")
        messages.toggleStar("m2")
        val stored = repo.streamMessages("peer-1").first().associateBy { it.id }
        assertEquals(MessageStatus.DELIVERED, stored["m1"]!!.status)
        assertEquals(MessageStatus.SENT, stored["m3"]!!.status)
        assertTrue(stored["m1"]!!.readByPeer)
        assertFalse(stored["m2"]!!.readByPeer)
        // m2 is the only incoming message, so it is also the last incoming one.
        assertEquals("m2", messages.lastIncomingId("peer-1"))
        assertEquals(listOf("m2"), messages.streamStarred().first().map { it.id })
    }

    @Test
    fun signalKeysStickersAndUsageStoreAndReadBack() = runBlocking {
        val keys = db.signalKeyDao()
        // Each record is a distinct single byte, so the byte read back shows which row was
        // returned.
        keys.putSession(SignalSessionEntity("a", 1, byteArrayOf(1)))
        keys.putIdentity(SignalIdentityEntity("a", 1, byteArrayOf(2)))
        keys.putPreKey(SignalPreKeyEntity(7, byteArrayOf(3)))
        keys.putSignedPreKey(SignalSignedPreKeyEntity(8, byteArrayOf(4)))
        keys.putKyberPreKey(SignalKyberPreKeyEntity(9, byteArrayOf(5)))
        // Kyber prekeys are marked used rather than deleted, so getKyberPreKey(9) below still
        // returns one with used = true.
        keys.markKyberPreKeyUsed(9)
        assertArrayEquals(byteArrayOf(1), keys.getSession("a", 1)!!.record)
        assertArrayEquals(byteArrayOf(2), keys.getIdentity("a", 1)!!.identityKey)
        assertTrue(keys.containsPreKey(7))
        // One-time prekeys, by contrast, are removed outright.
        keys.deletePreKey(7)
        assertFalse(keys.containsPreKey(7))
        assertArrayEquals(byteArrayOf(4), keys.getSignedPreKey(8)!!.record)
        assertTrue(keys.getKyberPreKey(9)!!.used)

        StickerRepository(db.stickerDao()).addSticker("s1", ":cat:", "AAAA", "cat.png")
        assertEquals("s1", db.stickerDao().getByCode(":cat:")!!.id)

        // Minted amounts may be negative. streamRecent lists newest first, so the event at 2,000ms
        // with 7 comes before the one with -5.
        db.usageEventDao().insert(UsageEventEntity(type = "GAME_DICE", timestampMs = 1_000, mintedMicroGene = -5))
        db.usageEventDao().insert(UsageEventEntity(type = "ACTION_MINING", timestampMs = 2_000, mintedMicroGene = 7))
        assertEquals(listOf(7L, -5L), db.usageEventDao().streamRecent().first().map { it.mintedMicroGene })
        // mintedSince(0) is 7 here, not the net 2, so the -5 event is left out of the total.
        assertEquals(7L, db.usageEventDao().mintedSince(0))
    }

    @Test
    fun identityStaysTheSameAcrossCallsAndReopen() = runBlocking {
        // bootstrap on an existing identity returns the stored one, so a second repository gets
        // the same account id.
        val first = IdentityRepository(db.ownIdentityDao()).bootstrap()
        assertEquals(first.accountId, IdentityRepository(db.ownIdentityDao()).bootstrap().accountId)
        IdentityRepository(db.ownIdentityDao()).updateProfile("Alice", "busy")
        // Closing and reopening shows the identity and profile are persisted, not held in memory.
        db.close()
        db = AppModule.database(app)
        val again = IdentityRepository(db.ownIdentityDao()).bootstrap()
        assertEquals(first.accountId, again.accountId)
        // The whole key pair survives the reopen, not only the account id.
        assertArrayEquals(first.identityKeyPair.serialize(), again.identityKeyPair.serialize())
        assertEquals("busy", db.ownIdentityDao().get()!!.statusMessage)
    }

    @Test
    fun walletFromMiningEngineTakesCreditsAndDebits() = runBlocking {
        val engine = MiningEngine(db.walletDao(), db.usageEventDao())
        engine.ensureWallet()
        assertNotNull(db.walletDao().get())
        // Balance trace: credit 500, debit 200 leaves 300; debit 1,000 exceeds it and returns
        // false with no change.
        engine.credit(500)
        assertTrue(engine.debit(200))
        assertFalse(engine.debit(1_000))
        assertEquals(300L, engine.balanceFlow.first())
        // Moving 100 to the vault leaves 200 in balance and 100 in the vault; withdrawing 101
        // exceeds the vault and fails.
        assertTrue(engine.depositToVault(100))
        assertFalse(engine.withdrawFromVault(101))
        assertEquals(200L to 100L, db.walletDao().get()!!.let { it.balanceMicroGene to it.vaultBalanceMicroGene })
        // Called twice but paid once: 200 + 10,000,000 = 10,000,200.
        engine.applyWelcomeBonusIfFirstTime()
        engine.applyWelcomeBonusIfFirstTime()
        assertEquals(10_000_200L, db.walletDao().get()!!.balanceMicroGene)
    }

    @Test
    fun contactKeepsItsStarAndMatchAcrossPhoneBookImports() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // READ_CONTACTS is granted, then PhoneBook is registered under ContactsContract.AUTHORITY,
        // so the import reads its two rows.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        val repo = ContactsRepository(app, db.contactDao())
        assertEquals(2, repo.syncFromDevice().total)
        // Kim's number in whatever form the import stores it; it is the key for the calls that
        // follow.
        val phone = db.contactDao().all().first { it.displayName == "Kim" }.phoneE164
        db.contactDao().markMatched(phone, "acct-kim", "rt", 1)
        repo.toggleStar(phone)
        repo.toggleBlock(phone)
        // A second import of the same phone book must keep the match, star and block set before
        // it.
        repo.syncFromDevice()
        val kim = db.contactDao().all().first { it.phoneE164 == phone }
        // Whole-row comparison; lastSyncedAtMs is taken from the row itself because each import
        // sets it anew.
        assertEquals(ContactEntity(phone, "Kim", "acct-kim", "rt", true, kim.lastSyncedAtMs, true, true), kim)
        // An id of acct-kim with a .2 suffix still counts as blocked, while an unknown account
        // does not.
        assertTrue(repo.isBlocked("acct-kim.2"))
        assertFalse(repo.isBlocked("acct-unknown"))
    }

    /** The device's phone book as ContactsContract serves it. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores projection, selection and sort and always returns the same two rows with number
         * and display-name columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).apply {
                addRow(arrayOf("010-1234-5678", "Kim"))
                addRow(arrayOf("010-8765-4321", "Lee"))
            }
        /**
         * Writes do nothing, returning null or zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
