/*
 * Drives an over-the-air APK update through one StateFlow of State values. A manifest arrives from
 * the server via checkForUpdate or directly via onBroadcast, and offer turns it into Available and
 * posts a notification unless that version was already acknowledged. downloadNow then streams the
 * APK into the cache directory, publishing Downloading progress until ReadyToInstall or Failed,
 * and beginInstall hands that file to the system installer. The steps must run in the order check
 * or broadcast, then download, then install, because each returns early when the current state
 * does not match.
 */
package com.solrafen.messenger.update

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.solrafen.messenger.MainActivity
import com.solrafen.messenger.core.network.AppUpdateClient
import com.solrafen.messenger.shared.AppUpdateManifest
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * APK OTA orchestrator. Lifecycle:
 *
 *   checkForUpdate() → server returns manifest, or null when up-to-date
 *                    → state = Available(m)
 *   downloadNow()    → state = Downloading(0, total) → Downloading(n, total) ...
 *                    → on success state = ReadyToInstall(file)
 *   beginInstall()   → Android PackageInstaller dialog opens via FileProvider uri
 *
 * onBroadcast(flavor, versionCode, manifest) mirrors checkForUpdate but
 * skips the round-trip.
 */
@Singleton
class AppUpdateManager @Inject constructor(
    private val app: Application,
    @ApplicationContext private val context: Context,
    private val client: AppUpdateClient,
) {
    /**
     * Downloading and ReadyToInstall keep the manifest so that downloadNow can restart from
     * ReadyToInstall and beginInstall can compare version codes after installing.
     */
    sealed class State {
        object Idle : State()
        object Checking : State()
        data class Available(val manifest: AppUpdateManifest) : State()
        data class Downloading(val manifest: AppUpdateManifest, val received: Long, val total: Long) : State()
        data class ReadyToInstall(val manifest: AppUpdateManifest, val apk: File) : State()
        data class Failed(val reason: String) : State()
    }

    // Always "official"; sent to the server when fetching the manifest.
    private val flavor: String = "official"

    @Volatile private var acknowledged = false
    /**
     * -1 means nothing has been offered yet, and it never equals a real offer, since only version
     * codes above 29 reach offer.
     */
    @Volatile private var lastShownVersionCode: Int = -1

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    suspend fun checkForUpdate() {
        // A download in progress or waiting for the installer keeps its state (and dialog).
        if (_state.value is State.Downloading || _state.value is State.ReadyToInstall) return
        // Checking is published before the request, so observers see it for the whole round-trip.
        _state.value = State.Checking
        // runCatching turns any exception from the client into Failed instead of letting it
        // propagate to the caller.
        runCatching { client.getLatestManifest(flavor) }
            .onSuccess { m ->
                // 29 is the versionCode of this build.
                if (m != null && m.versionCode > 29) {
                    offer(m.versionCode, m)
                    Log.i(TAG, "update available v${m.versionCode} (${m.versionName})")
                } else {
                    // For example, if the server returns null or versionCode 29, the state becomes
                    // Idle, any notification is removed, and both flags reset so that a later
                    // higher version notifies again.
                    _state.value = State.Idle
                    cancelNotification()
                    lastShownVersionCode = -1
                    acknowledged = false
                }
            }
            .onFailure {
                Log.w(TAG, "checkForUpdate failed: ${it.message}")
                // A null exception message is reported as "unknown".
                _state.value = State.Failed(it.message ?: "unknown")
            }
    }

    /**
     * Errors from the system service are swallowed, so cancelling is best effort.
     */
    private fun cancelNotification() {
        runCatching {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.cancel(NOTIFICATION_ID)
        }
    }

    /**
     * Unlike cancelNotification, this also marks the current version acknowledged, so later checks
     * or broadcasts for the same versionCode update the state without notifying again.
     */
    fun acknowledgeAndCancelNotification() {
        acknowledged = true
        runCatching {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.cancel(NOTIFICATION_ID)
        }
    }

    /**
     * The flavor parameter shadows the field, so this.flavor is the "official" field: a broadcast
     * ("official", 30, m) in Idle reaches offer, while ("official", 29, m) is ignored.
     */
    fun onBroadcast(flavor: String, versionCode: Int, manifest: AppUpdateManifest) {
        if (flavor != this.flavor) return
        if (versionCode <= 29) return
        // As in checkForUpdate: a download keeps its state.
        if (_state.value is State.Downloading || _state.value is State.ReadyToInstall) return
        offer(versionCode, manifest)
    }

    /** Makes [manifest] the available update, notifying unless this version was acknowledged. */
    private fun offer(versionCode: Int, manifest: AppUpdateManifest) {
        // Trace: version 30 is offered and acknowledged, and 30 arrives again, so no notification
        // is posted; then 31 arrives, acknowledged resets to false and a notification is posted.
        if (versionCode != lastShownVersionCode) {
            acknowledged = false
            lastShownVersionCode = versionCode
        }
        _state.value = State.Available(manifest)
        if (!acknowledged) showNotification(manifest)
    }

    /** Stream-download the manifest's APK into a known cache path. */
    suspend fun downloadNow() {
        // Only Available or ReadyToInstall start a download, and ReadyToInstall lets a finished
        // version be fetched again; any other state returns unchanged.
        val cur = state.value
        val manifest = when (cur) {
            is State.Available -> cur.manifest
            is State.ReadyToInstall -> cur.manifest
            else -> return
        }
        // The path depends only on flavor and versionCode, for example cache/ota/official-v30.apk,
        // so a repeat download of one version targets the same file.
        val dest = File(app.cacheDir, "ota/$flavor-v${manifest.versionCode}.apk")
        // The first total is manifest.sizeBytes, and the progress callback may replace it with the
        // total that the client reports.
        _state.value = State.Downloading(manifest, 0L, manifest.sizeBytes)
        // The file that the result carries, not dest itself, becomes the APK that beginInstall
        // opens.
        client.downloadApk(manifest, dest) { got, total ->
            _state.value = State.Downloading(manifest, got, total)
        }.onSuccess { f ->
            _state.value = State.ReadyToInstall(manifest, f)
            Log.i(TAG, "downloaded ${f.length()} bytes")
        }.onFailure {
            _state.value = State.Failed(it.message ?: "download failed")
            Log.w(TAG, "download failed", it)
        }
    }

    /**
     * Open the system PackageInstaller for the downloaded APK.
     */
    fun beginInstall() {
        // Outside ReadyToInstall this does nothing.
        val ready = state.value as? State.ReadyToInstall ?: return
        // A content uri under the package name plus ".provider" exposes the cache file to the
        // installer without giving it a raw file path.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            ready.apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content uri, and NEW_TASK is needed
            // because startActivity is called from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
            // After a delay, once the new version is installed, kill our own process so the next
            // launch starts the freshly installed APK. A cancelled install keeps the session.
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs 30 seconds after the installer opens, and the process is killed only if the
                // installed long version code has reached the manifest's versionCode.
                val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
                if (installed < ready.manifest.versionCode) return@postDelayed
                Log.i(TAG, "post-install: killing own process so 'Open' button launches fresh APK")
                android.os.Process.killProcess(android.os.Process.myPid())
            }, 30_000L)
        } catch (e: Throwable) {
            // Only failures thrown by startActivity end up here.
            _state.value = State.Failed("install intent failed: ${e.message}")
        }
    }

    fun dismiss() {
        // Resets the state to Idle; the downloaded APK stays on disk.
        _state.value = State.Idle
    }

    /**
     * Post a system notification for a newly-available update. Tapping
     * it opens MainActivity with EXTRA_OPEN_UPDATE set.
     */
    private fun showNotification(manifest: AppUpdateManifest) {
        // Without a NotificationManager, no notification is posted.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL,
            "앱 업데이트",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Example Chat 새 버전" }
        // Creating the channel on every call is harmless, because an existing channel with this id
        // is kept and only its name and description may be updated.
        nm.createNotificationChannel(channel)

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            putExtra(EXTRA_OPEN_UPDATE, true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using NOTIFICATION_ID as the request code with FLAG_UPDATE_CURRENT makes each new
        // notification reuse one PendingIntent with refreshed extras.
        val pi = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Falls back to a fixed hint when the manifest has no release notes.
        val notes = manifest.releaseNotes ?: "탭하여 다운로드 + 설치"
        val notif = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("새 버전 ${manifest.versionName} 사용 가능")
            .setContentText(notes)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notes))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The fixed id replaces any earlier update notification instead of stacking a new one.
        nm.notify(NOTIFICATION_ID, notif)
    }

    companion object {
        private const val TAG = "AppUpdateManager"
        /**
         * The same id is shared by showNotification, cancelNotification and
         * acknowledgeAndCancelNotification, so cancelling removes exactly this notification.
         */
        private const val NOTIFICATION_ID = 9001
        private const val CHANNEL = "messenger.update"
        /**
         * The key of the boolean extra that showNotification puts on the MainActivity launch
         * intent.
         */
        const val EXTRA_OPEN_UPDATE = "openUpdate"
    }
}
