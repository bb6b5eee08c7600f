/*
 * Builds the settings tab as one scrolling column of sections, each wired directly to a
 * SettingsViewModel flow or property. Flow-backed values such as profile, sealed sender,
 * registration lock, tier, pairing, subscription and pricing are collected as state. App lock,
 * screenshot blocking and relay calls are plain properties, copied into local state and written
 * back by hand. Registration-lock and subscription data are loaded once on first composition.
 * Stickers and PC pairing go through activity-result launchers for picking images and scanning a
 * QR code.
 */
package com.solrafen.messenger.ui.screens

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.solrafen.messenger.shared.TotpEngine
import com.solrafen.messenger.ui.theme.LocalGbTheme
import com.solrafen.messenger.ui.theme.LocalOnThemeChange
import com.solrafen.messenger.ui.theme.ThemeMode

/**
 * These are the quick status emoji choices; the picked string goes to updateStatusEmoji unchanged.
 */
private val STATUS_EMOJIS = listOf("😀", "😴", "🍚", "💼", "🏃", "🎮")

/** The settings tab: one control for each thing the settings view model offers. */
@Composable
fun SettingsScreen(onBugReports: () -> Unit, viewModel: SettingsViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val profile by viewModel.profile.collectAsState()
    val sealed by viewModel.useSealedSender.collectAsState()
    val regLock by viewModel.regLockEnabled.collectAsState()
    val regLockStatus by viewModel.regLockStatus.collectAsState()
    val masterSecret by viewModel.masterSecretB64.collectAsState()
    val tier by viewModel.walletTier.collectAsState()
    val companion by viewModel.companionStatus.collectAsState()
    val subscription by viewModel.subscriptionStatus.collectAsState()
    val pricing by viewModel.pricing.collectAsState()
    val subscriptionMessage by viewModel.subscriptionMessage.collectAsState()
    val onThemeChange = LocalOnThemeChange.current
    val themeMode = LocalGbTheme.current.mode
    // These three are snapshots of plain view-model properties, not flows. Every place that
    // changes one must also update its local copy, or the screen keeps showing the old value.
    var lockEnabled by remember { mutableStateOf(viewModel.lockEnabled) }
    var screenshotBlocked by remember { mutableStateOf(viewModel.screenshotBlocked) }
    var relayCalls by remember { mutableStateOf(viewModel.relayCallsEnabled) }
    // The effect is keyed on Unit, so both loads run once when the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadRegLockState(); viewModel.loadSubscription() }
    // A cancelled picker delivers an empty list, which is ignored.
    val pickStickers = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) viewModel.importUrisAsStickers(context, uris)
    }
    // A cancelled scan leaves contents null, so pairWithQr is called only with a scanned string.
    val scanPairing = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let(viewModel::pairWithQr) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Section("프로필")
        // The drafts are keyed on the profile's values. When the profile loads or changes, they
        // reset to it and any unsaved typing is lost.
        var name by remember(profile?.displayName) { mutableStateOf(profile?.displayName.orEmpty()) }
        var status by remember(profile?.statusMessage) { mutableStateOf(profile?.statusMessage.orEmpty()) }
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("이름") })
        OutlinedTextField(value = status, onValueChange = { status = it }, label = { Text("상태 메시지") })
        OutlinedButton(onClick = { viewModel.updateProfile(name, status) }) { Text("프로필 저장") }
        // A null emoji and an empty emoji both show the placeholder text.
        Text("상태 이모지: ${profile?.statusEmoji?.ifEmpty { null } ?: "없음"}")
        Row {
            STATUS_EMOJIS.forEach { e -> TextButton(onClick = { viewModel.updateStatusEmoji(e) }) { Text(e) } }
            TextButton(onClick = { viewModel.updateStatusEmoji(null) }) { Text("지우기") }
        }

        Section("보안")
        Toggle("봉인된 발신자 (Sealed Sender)", sealed) { viewModel.setUseSealedSender(it) }
        var pin by remember { mutableStateOf("") }
        OutlinedTextField(value = pin, onValueChange = { pin = it }, label = { Text("앱 잠금 PIN") })
        Row {
            // lockEnabled is read again after each setPin call, because the lock state lives in a
            // property the screen does not observe. The PIN field is cleared after setting.
            OutlinedButton(onClick = { viewModel.setPin(pin); pin = ""; lockEnabled = viewModel.lockEnabled }) { Text("앱 잠금 PIN 설정") }
            TextButton(onClick = { viewModel.setPin(""); lockEnabled = viewModel.lockEnabled }) { Text("앱 잠금 해제") }
        }
        Text(if (lockEnabled) "앱 잠금 켜짐" else "앱 잠금 꺼짐")
        Toggle("스크린샷 차단", screenshotBlocked) { viewModel.screenshotBlocked = it; screenshotBlocked = it }
        Toggle("릴레이 전화 (IP 숨김)", relayCalls) { viewModel.relayCallsEnabled = it; relayCalls = it }
        var regPin by remember { mutableStateOf("") }
        OutlinedTextField(value = regPin, onValueChange = { regPin = it }, label = { Text("등록 잠금 PIN") })
        Row {
            // Setting a PIN clears the typed field. The release button passes null instead of a
            // PIN, and regLock then updates through its flow.
            OutlinedButton(onClick = { viewModel.setRegLock(regPin); regPin = "" }) { Text("등록 잠금 설정") }
            TextButton(onClick = { viewModel.setRegLock(null) }) { Text("등록 잠금 해제") }
        }
        Text(if (regLock) "등록 잠금 켜짐" else "등록 잠금 꺼짐")
        regLockStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        Section("코인")
        Text("코인 등급: $tier")
        masterSecret?.let { secret ->
            val code = remember(secret) { runCatching { TotpEngine.current(Base64.decode(secret, Base64.NO_WRAP)) }.getOrNull() }
            Text("마스터 TOTP: ${code ?: "-"} (${TotpEngine.secondsLeftInWindow()}초)")
        }
        Text("다운로드: ${viewModel.downloadBaseUrl}/download")

        Section("스티커")
        OutlinedButton(onClick = { pickStickers.launch("image/*") }) { Text("사진으로 스티커 만들기") }

        Section("PC 연동")
        OutlinedButton(onClick = {
            scanPairing.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("PC 화면의 연동 QR코드를 스캔하세요"))
        }) { Text("PC와 연동 (QR 스캔)") }
        companion?.let { Text(it) }

        Section("구독")
        subscription?.let { s ->
            Text("등급: ${s.tier}${s.expiresAtMs?.let { " (만료 ${java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date(it))})" } ?: ""} · 오픈채팅 슬롯 ${s.openRoomSlots}")
        }
        // The doubled dollar sign prints a literal $ before each price.
        pricing?.let { p -> Text("Pro 월 $${p.proMonthlyUsd} · Premium 월 $${p.premiumMonthlyUsd}") }
        OutlinedButton(onClick = viewModel::initiateSubscription) { Text("구독하기") }
        subscriptionMessage?.let { msg ->
            Text(msg, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = viewModel::consumeSubscriptionMessage) { Text("확인") }
        }
        Section("상점")
        pricing?.items?.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The cost is shown in whole G by integer division: 2,500,000 micro-Gene shows as
                // 2G.
                Text("${item.displayName} · ${item.costMicroGene / 1_000_000}G (${item.requiredTier})", modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.shopPurchase(item.type) }) { Text("구매") }
            }
        }

        Section("테마")
        Row {
            // The current mode is marked with a dot. Tapping any mode hands it to the theme-change
            // callback from the composition local.
            ThemeMode.entries.forEach { mode ->
                TextButton(onClick = { onThemeChange(mode) }) { Text((if (mode == themeMode) "● " else "") + mode.name) }
            }
        }
        HorizontalDivider()
        OutlinedButton(onClick = onBugReports, modifier = Modifier.fillMaxWidth()) { Text("버그 리포트") }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
}

/**
 * The switch shows checked as given and only reports taps, so the caller must update checked
 * itself.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
