package com.solrafen.messenger

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solrafen.messenger.update.AppUpdateManager
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity()

/**
 * OTA download progress dialog.
 *
 * Only renders when [AppUpdateManager.state] is [AppUpdateManager.State.Downloading].
 * Shows a determinate bar when the total size is known, an indeterminate one otherwise.
 */
@Composable
private fun OtaProgressDialog(mgr: AppUpdateManager) {
    val s by mgr.state.collectAsState()
    // Any state other than Downloading returns before composing, so the dialog disappears as soon
    // as the download leaves that state.
    val downloading = s as? AppUpdateManager.State.Downloading ?: return
    // A total of zero or less means the size is unknown, and this guard avoids dividing by zero.
    // coerceIn keeps the bar within 0..1 if received overshoots total, e.g. 3 MB of 12 MB gives
    // 0.25.
    val pct = if (downloading.total > 0L)
        (downloading.received.toFloat() / downloading.total.toFloat()).coerceIn(0f, 1f)
    else null
    // Back press and outside taps do nothing; only the button below calls dismiss.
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
                    // Bytes are divided by 1024 twice to get MB, so 5,242,880 received shows as
                    // 5.0.
                    Text(
                        text = "${"%.1f".format(downloading.received / 1024.0 / 1024.0)} / " +
                               "${"%.1f".format(downloading.total / 1024.0 / 1024.0)} MB · " +
                               "${"%.0f".format(pct * 100)}%",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    // Integer division truncates, so 1,500 bytes shows as 1 KB.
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
