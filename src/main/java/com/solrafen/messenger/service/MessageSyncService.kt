package com.solrafen.messenger.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.solrafen.messenger.bootstrap.BootstrapManager
import com.solrafen.messenger.bootstrap.MessagingFacade
import com.solrafen.messenger.core.messaging.ConversationRepository
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.core.storage.dao.OwnIdentityDao
import com.solrafen.messenger.notify.Notifications
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the messaging loop alive while the process is running
 * (onStartCommand returns START_STICKY).
 *
 * On each tick (every POLL_INTERVAL_MS) it calls MessagingFacade.pollIncoming() and
 * MessagingFacade.pollOpenRooms(), then ConversationRepository.sweepExpired().
 * Failures of a single step are logged and the loop goes on.
 *
 * BootstrapManager.ensureBootstrapped() runs once before the loop; if it fails,
 * the failure is logged and the loop still starts.
 *
 * ACTION_POLL_NOW triggers an immediate poll; ACTION_REGISTER_FCM_TOKEN registers the
 * token in EXTRA_FCM_TOKEN for the own account with the identity server.
 */
@AndroidEntryPoint(Service::class)
class MessageSyncService : Hilt_MessageSyncService() {

    @Inject lateinit var bootstrap: BootstrapManager
    @Inject lateinit var messaging: MessagingFacade
    @Inject lateinit var convRepo: ConversationRepository
    @Inject lateinit var ownIdentityDao: OwnIdentityDao
    @Inject lateinit var identityClient: IdentityHttpClient

    private var pollJob: Job? = null
    /**
     * SupervisorJob keeps one failed child, such as a token registration, from cancelling the poll
     * loop or the other launched jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        startForeground(
            Notifications.FOREGROUND_NOTIFICATION_ID,
            Notifications.foregroundNotification(this),
        )
        pollJob = scope.launch {
            // Bootstrap once before the first poll cycle; a failure is only logged.
            bootstrap.ensureBootstrapped()
                .onFailure { Log.w(TAG, "bootstrap failed", it) }
            // The loop has no exit condition; it ends only when onDestroy cancels the scope.
            while (true) {
                runCatching { messaging.pollIncoming() }
                    .onFailure { Log.w(TAG, "poll failed: ${it.message}") }
                runCatching { messaging.pollOpenRooms() }
                    .onFailure { Log.w(TAG, "open-room poll failed: ${it.message}") }
                // Sweep failures are dropped without a log line, and the tick still goes on to the
                // delay.
                runCatching { convRepo.sweepExpired() }
                // The interval counts from the end of a tick, so ticks start 4 s plus the tick's
                // own run time apart.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart under START_STICKY can deliver a null intent; then nothing runs beyond the
        // loop started in onCreate.
        val action = intent?.action ?: return START_STICKY
        when (action) {
            ACTION_REGISTER_FCM_TOKEN -> {
                val token = intent.getStringExtra(EXTRA_FCM_TOKEN) ?: return START_STICKY
                scope.launch {
                    runCatching {
                        val accountId = ownIdentityDao.get()?.accountId
                        // With no own identity stored yet, the token is dropped without a log line
                        // and is not retried here.
                        if (accountId != null) {
                            identityClient.registerFcmToken(accountId, token)
                            Log.i(TAG, "FCM token registered with server")
                        }
                    }.onFailure { Log.w(TAG, "FCM token registration failed: ${it.message}") }
                }
            }
            ACTION_POLL_NOW -> {
                scope.launch {
                    // This runs outside the loop, so it can overlap a pollIncoming call from the
                    // loop.
                    runCatching { messaging.pollIncoming() }
                        .onFailure { Log.w(TAG, "FCM-triggered poll failed: ${it.message}") }
                }
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        pollJob?.cancel()
        // Cancelling the scope also stops pending token registrations and poll-now jobs.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_POLL_NOW = "com.solrafen.messenger.POLL_NOW"
        const val ACTION_REGISTER_FCM_TOKEN = "com.solrafen.messenger.REGISTER_FCM_TOKEN"
        const val EXTRA_FCM_TOKEN = "fcm_token"
        private const val POLL_INTERVAL_MS = 4_000L
        private const val TAG = "MessageSyncService"
    }
}
