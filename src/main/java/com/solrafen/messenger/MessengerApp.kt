package com.solrafen.messenger

import android.app.Application
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.solrafen.messenger.companion.CompanionBridge
import com.solrafen.messenger.notify.Notifications
import com.solrafen.messenger.service.MessageSyncService
import com.google.firebase.messaging.FirebaseMessaging

import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.components.SingletonComponent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@HiltAndroidApp(Application::class)
class MessengerApp : Hilt_MessengerApp() {

    // Application-scoped coroutine root. SupervisorJob so one auto-pair attempt
    // failing does not cancel sibling children. Intentionally never cancelled.
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Channels are created before the foreground service starts, because on Android 8 and
        // later its notification must post to an existing channel.
        Notifications.ensureChannels(this)

        // Start the sync foreground service. A process created in the background may not start
        // one (Android 12 and later); MainActivity starts it when the app is opened.
        runCatching {
            ContextCompat.startForegroundService(
                this,
                Intent(this, MessageSyncService::class.java),
            )
        }.onFailure { Log.w(TAG, "sync service not started in the background: ${it.message}") }

        // Auto-pair off the main thread; the result is not awaited.
        appScope.launch {
            // runCatching inside the coroutine logs a failure instead of letting it reach the
            // scope. It also catches CancellationException.
            runCatching {
                EntryPoints.get(this@MessengerApp, AppEntryPoint::class.java)
                    .companionBridge()
                    .tryAutoPair()
            }.onFailure { Log.w(TAG, "auto-pair failed: ${it.message}") }
        }

        // FCM token. If google-services.json is missing the FirebaseApp will
        // not initialise at all — guarded by runCatching so the rest of the
        // app still works.
        runCatching {
            // The listener runs after onCreate returns. runCatching covers only getInstance and
            // listener registration, not errors thrown inside the callback.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                Log.d(TAG, "FCM token ready: ${token.take(16)}...")
                // The first token goes through the same path as later refreshes.
                onFcmTokenRefreshed(token)
            }
        }.onFailure { Log.w(TAG, "FCM disabled (no google-services.json or Firebase init failed): ${it.message}") }
    }

    /**
     * Hand the FCM token to MessageSyncService. The first token is read
     * explicitly in onCreate.
     */
    fun onFcmTokenRefreshed(token: String) {
        // The action string and the "fcm_token" extra key are the contract with MessageSyncService
        // and must match what it reads.
        val intent = Intent(this, MessageSyncService::class.java).apply {
            action = "com.solrafen.messenger.REGISTER_FCM_TOKEN"
            putExtra("fcm_token", token)
        }
        startService(intent)
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AppEntryPoint {
        fun companionBridge(): CompanionBridge
    }

    private companion object {
        const val TAG = "MessengerApp"
    }
}
