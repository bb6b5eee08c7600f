package com.solrafen.messenger.bootstrap

import android.util.Log
import kotlinx.coroutines.delay

/** Background loop that checks for app updates every 30 minutes. */
internal suspend fun MessagingFacade.runOtaChecks() {
    while (true) {
        // A failed check is only logged, so the loop keeps running.
        runCatching { appUpdateManager.checkForUpdate() }.onFailure { Log.w("MessagingFacade", "OTA check failed: ${it.message}") }
        // 30 * 60 * 1000 = 1,800,000 ms, so checks run 30 minutes apart.
        delay(30 * 60 * 1000L)
    }
}
