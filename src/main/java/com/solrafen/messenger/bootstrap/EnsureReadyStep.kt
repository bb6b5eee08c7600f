/*
 * Prepares messaging at startup by running a once-only wipe of direct conversations, then always
 * asking the facade to create its dev conversations for the account.
 */
package com.solrafen.messenger.bootstrap

import android.content.Context
import android.util.Log

import com.solrafen.messenger.core.crypto.BootstrappedIdentity

internal class EnsureReadyStep(
    private val facade: MessagingFacade,
    private val identity: BootstrappedIdentity,
) {
    suspend fun run() {
        val sp = facade.app.getSharedPreferences("messaging_facade", Context.MODE_PRIVATE)
        if (!sp.getBoolean("dev_conv_cleanup_v2", false)) {
            runCatching {
                facade.convRepo.wipeAllDirectConversations()
                Log.i("MessagingFacade", "one-time cleanup: wiped all 1:1 conversations")
            }.onFailure { Log.w("MessagingFacade", "cleanup failed: ${it.message}") }
            // Set even when the wipe failed, so the cleanup is never retried on later runs.
            sp.edit().putBoolean("dev_conv_cleanup_v2", true).apply()
        }
        facade.autoCreateDevConversations(identity.accountId)
    }
}
