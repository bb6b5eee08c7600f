/*
 * Saves, reads and deletes one BridgePairing in a private SharedPreferences file, with the secret
 * stored as Base64 text. All three functions run on the IO dispatcher and write with commit, so a
 * save or clear is on disk by the time it returns.
 */
package com.solrafen.messenger.companion

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The saved PC pairing, in the app's private preferences. */
@Singleton
class PairingStorage @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * A getter, not a field, so every access asks the Context for the preferences again.
     */
    private val prefs get() = context.getSharedPreferences("companion_pairing", Context.MODE_PRIVATE)

    suspend fun save(pairing: BridgePairing) = withContext(Dispatchers.IO) {
        prefs.edit(commit = true) {
            putString("ip", pairing.ip)
            putInt("port", pairing.port)
            putString("secret", Base64.encodeToString(pairing.secret, Base64.NO_WRAP))
            putString("token", pairing.companionToken)
        }
    }

    suspend fun load(): BridgePairing? = withContext(Dispatchers.IO) {
        val p = prefs
        // A pairing needs both ip and secret, and a missing one gives null; a missing port reads
        // as 0 and a missing token as an empty string.
        val ip = p.getString("ip", null) ?: return@withContext null
        val secret = p.getString("secret", null) ?: return@withContext null
        BridgePairing(ip, p.getInt("port", 0), Base64.decode(secret, Base64.NO_WRAP), p.getString("token", null).orEmpty())
    }

    suspend fun clear() = withContext(Dispatchers.IO) { prefs.edit(commit = true) { clear() } }
}
