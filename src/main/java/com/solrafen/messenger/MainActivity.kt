/*
 * Hosts the app's single Compose tree and routes launch intents into it. The handle method runs
 * from both onCreate and onNewIntent. It puts a conversation id into a snapshot state that AppNav
 * reads, and it turns the update flag into a download on AppUpdateManager. The update manager's
 * state is observed twice: the progress dialog renders only while it is Downloading, and an
 * activity-level collector starts installation on ReadyToInstall. The lock flag gates the whole
 * tree, so navigation, the call overlay and the dialog are not composed until AppLockViewModel
 * accepts the PIN.
 */
package com.solrafen.messenger

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.lifecycleScope
import com.solrafen.messenger.security.AppLock
import com.solrafen.messenger.service.MessageSyncService
import com.solrafen.messenger.ui.nav.AppNav
import com.solrafen.messenger.ui.screens.AppLockViewModel
import com.solrafen.messenger.ui.screens.CallOverlay
import com.solrafen.messenger.ui.theme.LocalOnThemeChange
import com.solrafen.messenger.ui.theme.MessengerTheme
import com.solrafen.messenger.ui.theme.ThemePreference
import com.solrafen.messenger.update.AppUpdateManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The one activity: the themed app (behind the PIN prompt while the app lock is on), the call
 * overlay and the update progress. Opens the chat named by the "openConversation" extra and starts
 * the update download for "openUpdate", at launch and when a notification brings it back.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var appUpdateManager: AppUpdateManager
    @Inject lateinit var appLock: AppLock

    /**
     * Held outside composition so handle can change it from onNewIntent, which makes the already
     * composed AppNav recompose with the new id. Only a present extra overwrites it, so a later
     * intent without one keeps the previous id.
     */
    private val openConversation = mutableStateOf<String?>(null)
    /**
     * The result callback is empty: whether the user grants or denies, the app carries on the same
     * way.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hilt injects appUpdateManager and appLock during super.onCreate, so neither may be read
        // before this call.
        super.onCreate(savedInstanceState)
        // Read once per activity creation, so a change to the screenshot setting applies only when
        // the activity is next created.
        if (appLock.screenshotBlocked) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // The notification permission is requested at runtime only from API 33; below that the
        // request is skipped.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Started here too, since MessengerApp cannot start it when the process began in the background.
        ContextCompat.startForegroundService(this, Intent(this, MessageSyncService::class.java))
        // Runs before setContent so openConversation already holds the id when AppNav first
        // composes.
        handle(intent)
        val themePreference = ThemePreference(this)
        setContent {
            // Plain remember, so a configuration change rereads the preference, which is current
            // because every change goes through the provider below.
            var mode by remember { mutableStateOf(themePreference.read()) }
            // rememberSaveable keeps an unlock across rotation and state restore, while a freshly
            // created activity starts locked again whenever the lock is enabled.
            var locked by rememberSaveable { mutableStateOf(appLock.isEnabled()) }
            // Writes the preference before updating the state, so the stored and displayed modes
            // stay in step.
            CompositionLocalProvider(LocalOnThemeChange provides { newMode -> themePreference.write(newMode); mode = newMode }) {
                MessengerTheme(mode) {
                    if (locked) {
                        AppLockPrompt(onUnlocked = { locked = false })
                    } else {
                        AppNav(openConversation.value)
                        CallOverlay()
                        OtaProgressDialog(appUpdateManager)
                    }
                }
            }
        }
        // The dialog promises the installer once the download is done.
        lifecycleScope.launch {
            // The collector runs in lifecycleScope until the activity is destroyed, and each
            // ReadyToInstall value it receives calls beginInstall.
            appUpdateManager.state.collect { if (it is AppUpdateManager.State.ReadyToInstall) appUpdateManager.beginInstall() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent so later reads of intent see the newest launch
        // rather than the first.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        intent?.getStringExtra("openConversation")?.let { openConversation.value = it }
        if (intent?.getBooleanExtra(AppUpdateManager.EXTRA_OPEN_UPDATE, false) == true) {
            // The update notification is acknowledged and cancelled before the download coroutine
            // starts.
            appUpdateManager.acknowledgeAndCancelNotification()
            // The download is launched in a coroutine so handle returns at once.
            lifecycleScope.launch { appUpdateManager.downloadNow() }
        }
    }
}

/** The app-lock PIN prompt; the right PIN unlocks. */
@Composable
private fun AppLockPrompt(onUnlocked: () -> Unit, viewModel: AppLockViewModel = hiltViewModel()) {
    // Plain remember: the typed PIN and the error flag reset on rotation.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("잠금", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it; wrong = false },
            label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.padding(vertical = 16.dp),
        )
        if (wrong) Text("PIN이 맞지 않습니다", color = MaterialTheme.colorScheme.error)
        // A wrong PIN clears the field and shows the error, which stays until the next keystroke
        // resets it in onValueChange.
        Button(onClick = { if (viewModel.verify(pin)) onUnlocked() else { wrong = true; pin = "" } }) { Text("잠금 해제") }
    }
}

/**
 * OTA download progress dialog.
 *
 * Only renders when [AppUpdateManager.state] is [AppUpdateManager.State.Downloading].
 * Shows a determinate bar when the total size is known, an indeterminate one otherwise.
 */
@Composable
private fun OtaProgressDialog(mgr: AppUpdateManager) {
    val s by mgr.state.collectAsState()
    // Any other state returns early and emits nothing, so the dialog disappears as soon as the
    // state leaves Downloading.
    val downloading = s as? AppUpdateManager.State.Downloading ?: return
    // For example, 5 MiB received of 20 MiB gives 0.25. coerceIn caps the ratio at 1 if received
    // exceeds total. A total of 0 or less yields null and an indeterminate bar.
    val pct = if (downloading.total > 0L)
        (downloading.received.toFloat() / downloading.total.toFloat()).coerceIn(0f, 1f)
    else null
    // Back presses and outside taps do nothing; only the button closes the dialog, by calling
    // mgr.dismiss.
    AlertDialog(
        onDismissRequest = { /* intentionally blocking */ },
        confirmButton = {
            TextButton(onClick = { mgr.dismiss() }) { Text("백그라운드") }
        },
        title = { Text("새 버전 다운로드 중 — v${downloading.manifest.versionName}") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (pct != null) {
                    LinearProgressIndicator(
                        progress = { pct },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // For example, received 5242880 and total 20971520 give "5.0 / 20.0 MB · 25%".
                    // format uses the default locale, so the decimal separator can be a comma.
                    Text(
                        text = "${"%.1f".format(downloading.received / 1024.0 / 1024.0)} / " +
                               "${"%.1f".format(downloading.total / 1024.0 / 1024.0)} MB · " +
                               "${"%.0f".format(pct * 100)}%",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    // Integer division truncates, so 1500 bytes shows as 1 KB.
                    Text(
                        text = "${downloading.received / 1024} KB",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    text = "다운로드 완료 후 설치 다이얼로그가 자동으로 떱니다.",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
