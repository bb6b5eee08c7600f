/*
 * Builds the accounts the tests talk to. One is the app's own MessagingFacade, taken from a
 * created MessageSyncService. The others are extra installs that keep separate files and
 * preferences in the same process while going through the same providers. Pair2 joins the two and
 * registers both with invites from StandIn.server. eventually polls their relays until a condition
 * holds. Tests construct a Pair2 and call register before they read aId or bId.
 */
package com.solrafen.messenger

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.solrafen.messenger.bootstrap.BootstrapManager
import com.solrafen.messenger.bootstrap.MessagingFacade
import com.solrafen.messenger.contacts.ContactsRepository
import com.solrafen.messenger.di.AppModule
import com.solrafen.messenger.di.NetworkModule
import com.solrafen.messenger.network.GeminiClient
import com.solrafen.messenger.service.MessageSyncService
import com.solrafen.messenger.token.MiningEngine
import com.solrafen.messenger.update.AppUpdateManager
import java.io.File
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** The app's own account: the facade the Hilt graph hands to MessageSyncService. */
fun appFacade(): MessagingFacade = Robolectric.buildService(MessageSyncService::class.java).create().get().messaging

/**
 * Another install in the same process: its own files and preferences under [name], wired through
 * AppModule's and NetworkModule's providers as the Hilt graph wires the app's.
 */
class OtherInstall(name: String) : Application() {
    /**
     * This init block is declared before the property initializers, so it runs first and the base
     * context is attached before AppModule.database(this) asks for file and database paths.
     */
    init {
        val app = RuntimeEnvironment.getApplication()
        attachBaseContext(object : ContextWrapper(app) {
            // Each name gets its own directory, so installs with different names never share a
            // database. Reusing a name in one process reuses its files.
            val dir = File(app.filesDir, "install-$name").apply { mkdirs() }
            override fun getDatabasePath(db: String) = File(dir, db)
            // Preferences stay in the app's store but get a name prefix. For example, name "bob"
            // and prefs "x" read "bob-x".
            override fun getSharedPreferences(prefs: String, mode: Int): SharedPreferences =
                app.getSharedPreferences("$name-$prefs", mode)
            override fun getCacheDir() = File(dir, "cache").apply { mkdirs() }
            // Returning this makes code that asks for the application context get this
            // OtherInstall, not the test application.
            override fun getApplicationContext(): Context = this@OtherInstall
        })
    }

    val db = AppModule.database(this)
    private val http = NetworkModule.httpClient()
    /**
     * Reading StandIn.url starts the shared server on first access, and every client below is
     * pointed at it.
     */
    private val base = StandIn.url
    val identityRepo = AppModule.identityRepository(db.ownIdentityDao())
    val identityHttp = NetworkModule.identityHttpClient(http, base)
    val mining = MiningEngine(db.walletDao(), db.usageEventDao())
    val convRepo = AppModule.conversationRepository(db.conversationDao(), db.messageDao())
    val signaling = NetworkModule.signalingClient(http, base)

    /**
     * Each call builds a new MessagingFacade. The database, identity repository, mining engine,
     * conversation repository and signaling client are shared between calls. The pre-key, relay,
     * coin and update clients and the BootstrapManager are created fresh each time.
     */
    fun facade() = MessagingFacade(
        this, identityRepo, db.signalKeyDao(), NetworkModule.preKeyHttpClient(http, base), NetworkModule.relayClient(http, base),
        db.messageDao(), convRepo,
        BootstrapManager(identityRepo, db.signalKeyDao(), identityHttp, NetworkModule.preKeyHttpClient(http, base), db.ownIdentityDao()),
        identityHttp, signaling, mining, ContactsRepository(this, db.contactDao()), db.ownIdentityDao(),
        NetworkModule.coinHttpClient(http, base), AppUpdateManager(this, this, NetworkModule.appUpdateClient(http, base)), GeminiClient(http),
    )
}

/** Two registered accounts: the app's own (A) and another install (B), each with a chat to the other. */
class Pair2(name: String) {
    val a = appFacade()
    val bob = OtherInstall(name)
    val b = bob.facade()
    /**
     * These stay unset until register runs, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var aId: String
    lateinit var bId: String

    /**
     * Registers A and then B with fresh invites and records both account ids. It gives each side a
     * conversation titled with the other's name, then returns this so construction and
     * registration can be chained.
     */
    suspend fun register(): Pair2 {
        a.kickstart(StandIn.server.issueInvite())
        b.kickstart(StandIn.server.issueInvite())
        aId = a.getOwnAccountId(); bId = b.getOwnAccountId()
        a.convRepo.ensureConversation(bId, "Bob")
        b.convRepo.ensureConversation(aId, "Alice")
        return this
    }
}

/** Polls [check] until it gives a value (not null, not false), pulling both relays between tries. */
suspend fun <T> eventually(what: String, vararg polls: MessagingFacade, check: suspend () -> T?): T =
    kotlinx.coroutines.withTimeoutOrNull(15_000) {
        // check runs once before any polling, so a condition that already holds returns without
        // touching the relays.
        var value = check()
        // false counts as "not yet". A Boolean check therefore ends only on true and returns true,
        // while any other type ends on the first non-null value.
        while (value == null || value == false) {
            polls.forEach { it.pollIncoming() }
            // Announces snapshot writes made outside composition and runs 100 ms of main-looper
            // work, so main-thread observers see new data between tries.
            androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            kotlinx.coroutines.delay(100)
            value = check()
        }
        // withTimeoutOrNull gives null after 15 seconds, and the elvis turns that into an error
        // naming what was awaited.
        value
    } ?: error("timed out: $what")
