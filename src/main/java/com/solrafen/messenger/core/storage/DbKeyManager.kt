/*
 * Returns a stable 32-byte database passphrase, creating it with SecureRandom on the first call
 * and storing it as Base64 in private preferences.
 */
package com.solrafen.messenger.core.storage

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import java.security.SecureRandom

/**
 * The database passphrase: 32 random bytes made on first use and kept in the app's private
 * preferences, so every later open gets the same value.
 */
class DbKeyManager(private val context: Context) {

    fun getOrCreatePassphrase(): ByteArray {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        val passphrase = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Written with commit before returning, so the passphrase handed out is already persisted.
        prefs.edit(commit = true) { putString(KEY, Base64.encodeToString(passphrase, Base64.NO_WRAP)) }
        return passphrase
    }

    private companion object {
        const val PREFS = "db_key"
        const val KEY = "passphrase"
    }
}
