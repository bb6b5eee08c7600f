/*
 * Declares the Room database with its twelve entity tables and one DAO accessor per area, and
 * opens it through SQLCipher's SupportOpenHelperFactory so the file is encrypted with the
 * passphrase given to create(). The same passphrase must be passed on every open, as DbKeyManager
 * supplies. A different passphrase cannot open a file that already exists. The schema is at
 * version 1 with no schema export, and the builder adds no migrations, so any change to an entity
 * needs a version bump and a migration added here.
 */
package com.solrafen.messenger.core.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.solrafen.messenger.core.storage.dao.ContactDao
import com.solrafen.messenger.core.storage.dao.ConversationDao
import com.solrafen.messenger.core.storage.dao.MessageDao
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao
import com.solrafen.messenger.core.storage.dao.SignalKeyDao
import com.solrafen.messenger.core.storage.dao.StickerDao
import com.solrafen.messenger.core.storage.dao.UsageEventDao
import com.solrafen.messenger.core.storage.dao.WalletDao
import com.solrafen.messenger.core.storage.entities.ContactEntity
import com.solrafen.messenger.core.storage.entities.ConversationEntity
import com.solrafen.messenger.core.storage.entities.MessageEntity
import com.solrafen.messenger.core.storage.entities.OwnIdentityEntity
import com.solrafen.messenger.core.storage.entities.SignalIdentityEntity
import com.solrafen.messenger.core.storage.entities.SignalKyberPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalPreKeyEntity
import com.solrafen.messenger.core.storage.entities.SignalSessionEntity
import com.solrafen.messenger.core.storage.entities.SignalSignedPreKeyEntity
import com.solrafen.messenger.core.storage.entities.StickerEntity
import com.solrafen.messenger.core.storage.entities.UsageEventEntity
import com.solrafen.messenger.core.storage.entities.WalletEntity
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/** The app's one database, encrypted with the passphrase from [DbKeyManager]. */
@Database(
    entities = [
        ConversationEntity::class, MessageEntity::class, OwnIdentityEntity::class, ContactEntity::class,
        SignalSessionEntity::class, SignalIdentityEntity::class, SignalPreKeyEntity::class,
        SignalSignedPreKeyEntity::class, SignalKyberPreKeyEntity::class,
        WalletEntity::class, UsageEventEntity::class, StickerEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Room generates the subclass at build time and implements each abstract DAO accessor below.
 */
abstract class MessengerDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun ownIdentityDao(): OwnIdentityDao
    abstract fun signalKeyDao(): SignalKeyDao
    abstract fun contactDao(): ContactDao
    abstract fun walletDao(): WalletDao
    abstract fun usageEventDao(): UsageEventDao
    abstract fun stickerDao(): StickerDao

    companion object {
        /**
         * Builds a new instance on every call. A Room database is meant to be opened once and
         * shared, so callers should keep the one they get. The passphrase array goes straight to
         * the factory.
         */
        fun create(context: Context, passphrase: ByteArray): MessengerDatabase =
            Room.databaseBuilder(context, MessengerDatabase::class.java, "messenger.db")
                .openHelperFactory(SupportOpenHelperFactory(passphrase))
                .build()
    }
}
