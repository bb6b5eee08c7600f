/*
 * Dagger Hilt wiring for local storage. It opens one MessengerDatabase from a passphrase that
 * DbKeyManager supplies, then serves each DAO from that same instance and builds the repositories
 * from those DAOs. Every provider is @Singleton in SingletonComponent, so the database is opened
 * at most once per process and every consumer shares the same DAOs. Dagger resolves the order
 * itself: any request for a DAO or repository first triggers the database provider.
 */
package com.solrafen.messenger.di

import android.content.Context

import com.solrafen.messenger.core.crypto.IdentityRepository
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.storage.DbKeyManager
import com.solrafen.messenger.core.storage.MessengerDatabase
import com.solrafen.messenger.core.storage.dao.ContactDao
import com.solrafen.messenger.core.storage.dao.ConversationDao
import com.solrafen.messenger.core.storage.dao.MessageDao
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao
import com.solrafen.messenger.core.storage.dao.SignalKeyDao
import com.solrafen.messenger.core.storage.dao.StickerDao
import com.solrafen.messenger.core.storage.dao.UsageEventDao
import com.solrafen.messenger.core.storage.dao.WalletDao
import com.solrafen.messenger.security.AppLock

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): MessengerDatabase {
        // The passphrase is fetched first because create takes it as an argument. Both steps run
        // synchronously on whichever thread first injects the database, since the provider is
        // @Singleton.
        val passphrase = DbKeyManager(context).getOrCreatePassphrase()
        return MessengerDatabase.create(context, passphrase)
    }

    /**
     * Each DAO provider only forwards to the single database instance, so a DAO carries the same
     * lifetime as the database.
     */
    @Provides
    @Singleton
    fun conversationDao(db: MessengerDatabase): ConversationDao = db.conversationDao()

    @Provides
    @Singleton
    fun messageDao(db: MessengerDatabase): MessageDao = db.messageDao()

    /**
     * The repository receives the same singleton DAO instances that any other injector of
     * ConversationDao or MessageDao gets.
     */
    @Provides
    @Singleton
    fun conversationRepository(
        conversationDao: ConversationDao,
        messageDao: MessageDao,
    ): ConversationRepository = ConversationRepository(conversationDao, messageDao)

    @Provides
    @Singleton
    fun ownIdentityDao(db: MessengerDatabase): OwnIdentityDao = db.ownIdentityDao()

    @Provides
    @Singleton
    fun signalKeyDao(db: MessengerDatabase): SignalKeyDao = db.signalKeyDao()

    /**
     * This IdentityRepository is the one NetworkModule passes to the subscription client's signer,
     * so both modules read identity from the same OwnIdentityDao.
     */
    @Provides
    @Singleton
    fun identityRepository(dao: OwnIdentityDao): IdentityRepository =
        IdentityRepository(dao)

    @Provides
    @Singleton
    fun contactDao(db: MessengerDatabase): ContactDao = db.contactDao()

    @Provides
    @Singleton
    fun walletDao(db: MessengerDatabase): WalletDao = db.walletDao()

    @Provides
    @Singleton
    fun usageEventDao(db: MessengerDatabase): UsageEventDao = db.usageEventDao()

    @Provides
    @Singleton
    fun stickerDao(db: MessengerDatabase): StickerDao = db.stickerDao()

    /**
     * AppLock is built with the application context rather than an activity, so this long-lived
     * singleton does not keep a screen alive.
     */
    @Provides
    @Singleton
    fun appLock(@ApplicationContext context: Context): AppLock = AppLock(context)
}
