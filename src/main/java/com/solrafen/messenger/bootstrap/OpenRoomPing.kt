package com.solrafen.messenger.bootstrap

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Every minute, re-broadcasts presence for every open-room conversation. Failures are logged and
 * the loop goes on. Runs forever.
 */
internal suspend fun MessagingFacade.pingOpenRooms() {
    while (true) {
        // The delay comes first, so the first ping goes out a minute after start.
        delay(60_000L)
        runCatching {
            // first() takes one snapshot of the stream rather than collecting it.
            val openRooms = convRepo.streamConversations().first().filter { it.isPublicOpenRoom }
            openRooms.forEach { broadcastOpenRoomPresence(it.id) }
        }.onFailure { Log.w("MessagingFacade", "open-room presence ping failed: ${it.message}") }
    }
}
