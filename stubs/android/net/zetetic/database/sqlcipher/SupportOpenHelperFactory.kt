// Stand-in for SQLCipher's open-helper factory (net.zetetic:sqlcipher-android), whose natives run
// on Android devices only. It opens the database through the framework's SQLite, unencrypted; the
// passphrase is accepted and not used.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("UNUSED_PARAMETER") password: ByteArray) :
    SupportSQLiteOpenHelper.Factory by FrameworkSQLiteOpenHelperFactory()
