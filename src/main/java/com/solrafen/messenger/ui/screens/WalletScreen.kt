/*
 * Builds the wallet tab. WalletScreen collects WalletViewModel's flows and keeps every dialog flag
 * and draft in remembered state. It passes those states to buildWalletLazyList, which lays out the
 * list items, and draws the dialogs after the list. Amounts are typed in Gene and passed on as
 * micro-Gene, at 1,000,000 to one Gene. The vault calls are the exception and get Gene back as a
 * Double. The master-only beg queue with its fee preview, and the BTC deposit view, appear only
 * for the master account with chonsu 0.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.solrafen.messenger.core.storage.entities.WalletEntity
import com.solrafen.messenger.shared.BegCoinDto
import com.solrafen.messenger.ui.common.GeneFormat

/**
 * Holds which amount or reconnect dialog is open. A single Int state means only one of them is
 * open at a time.
 */
private const val DIALOG_NONE = 0
private const val DIALOG_BEG = 1
private const val DIALOG_RECONNECT = 2
private const val DIALOG_DEPOSIT = 3
private const val DIALOG_WITHDRAW = 4

/** The wallet tab: balance and chonsu, vault, send/receive/beg, the master's beg queue and BTC. */
@Composable
fun WalletScreen(viewModel: WalletViewModel = hiltViewModel()) {
    val wallet = viewModel.wallet.collectAsState()
    val begRequests by viewModel.begRequests.collectAsState()
    val chonsu by viewModel.chonsu.collectAsState()
    val transfer by viewModel.transferStatus.collectAsState()
    val reconnect by viewModel.reconnectStatus.collectAsState()
    val ownId by viewModel.ownAccountId.collectAsState()
    val pendingBegs = rememberUpdatedState(begRequests.size)
    val showReceive = remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf(DIALOG_NONE) }
    val amountText = remember { mutableStateOf("") }
    val showSend = remember { mutableStateOf(false) }
    val transferResult = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val begInApproval = remember { mutableStateOf<BegCoinDto?>(null) }
    // The master view needs both chonsu exactly 0 and viewModel.isMaster(). A null chonsu is not
    // 0, so the view stays off until chonsu loads.
    val isMaster = rememberUpdatedState(chonsu == 0 && viewModel.isMaster())
    // Pairs the reconnect status text with whether it contains the fixed word checked here; the
    // value is null while there is no status.
    val reconnectResult = rememberUpdatedState(reconnect?.let { it to it.contains("성공") })
    // Each new transfer status is copied into transferResult, always paired with true, and then
    // consumeTransferStatus is called. The message stays on screen through the local copy.
    LaunchedEffect(transfer) {
        transfer?.let { transferResult.value = it to true; viewModel.consumeTransferStatus() }
    }
    // Runs whenever the master flag changes; only a change to true refreshes the beg queue and the
    // BTC data.
    LaunchedEffect(isMaster.value) {
        if (isMaster.value) { viewModel.refreshBegRequests(); viewModel.refreshBtc() }
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        buildWalletLazyList(viewModel, wallet, pendingBegs, showReceive, dialog, amountText, showSend, transferResult,
            begInApproval, isMaster, reconnectResult, this)
    }

    if (showReceive.value) {
        AlertDialog(
            onDismissRequest = { showReceive.value = false },
            title = { Text("받기") },
            text = { Text("내 계정 ID: ${ownId ?: "-"}") },
            confirmButton = { TextButton(onClick = { showReceive.value = false }) { Text("닫기") } },
        )
    }
    if (showSend.value) {
        // The recipient is remembered inside the if, so it starts empty each time the send dialog
        // opens. The amount text is shared with the other dialogs.
        var to by remember { mutableStateOf("") }
        AmountDialog("코인 보내기", amountText, { showSend.value = false }, extra = {
            OutlinedTextField(value = to, onValueChange = { to = it }, label = { Text("받는 계정 ID") })
        }) { micro -> viewModel.sendCoin(to, micro) }
    }
    when (dialog.value) {
        DIALOG_BEG -> AmountDialog("마스터에게 조르기", amountText, { dialog.value = DIALOG_NONE }) { viewModel.begForCoin(it) }
        // Deposit and withdraw turn the micro-Gene amount back into Gene: 2.5 typed becomes
        // 2,500,000 and then 2.5 again.
        DIALOG_DEPOSIT -> AmountDialog("금고에 입금", amountText, { dialog.value = DIALOG_NONE }) { viewModel.depositToVault(it / 1_000_000.0) }
        DIALOG_WITHDRAW -> AmountDialog("금고에서 인출", amountText, { dialog.value = DIALOG_NONE }) { viewModel.withdrawFromVault(it / 1_000_000.0) }
        DIALOG_RECONNECT -> {
            var sentence by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { dialog.value = DIALOG_NONE },
                title = { Text("마스터와 재연결") },
                text = { OutlinedTextField(value = sentence, onValueChange = { sentence = it }, label = { Text("초대 문장") }) },
                confirmButton = { TextButton(onClick = { viewModel.reconnect(sentence); dialog.value = DIALOG_NONE }) { Text("재연결") } },
                dismissButton = { TextButton(onClick = { dialog.value = DIALOG_NONE }) { Text("취소") } },
            )
        }
    }
}

/**
 * The wallet list: summary, actions, vault, the last transfer and reconnect results (text,
 * success), and for the master the beg queue and BTC section. [dialog] is the open amount dialog.
 * [begInApproval] is not shown here: BegRequestsSection hosts the approval dialog.
 */
internal fun buildWalletLazyList(
    viewModel: WalletViewModel,
    wallet: State<WalletEntity?>,
    pendingBegs: State<Int>,
    showReceive: MutableState<Boolean>,
    dialog: MutableState<Int>,
    amountText: MutableState<String>,
    showSend: MutableState<Boolean>,
    transferResult: MutableState<Pair<String, Boolean>?>,
    begInApproval: State<BegCoinDto?>,
    isMaster: State<Boolean>,
    reconnectResult: State<Pair<String, Boolean>?>,
    lazyListScope: LazyListScope,
) = with(lazyListScope) {
    // chonsu is collected inside the item, so this item recomposes by itself when chonsu changes.
    // A negative chonsu adds the reconnect button, and null counts as 0.
    item {
        val chonsu = viewModel.chonsu.collectAsState()
        WalletItemContent(viewModel, wallet, chonsu)
        // The beg and reconnect buttons get Boolean views of the shared dialog state from
        // dialogFlag, so opening one clears the amount and selects its dialog.
        WalletActionButtons(viewModel, showReceive, dialogFlag(dialog, DIALOG_BEG, amountText), chonsu, showSend)()
        if ((chonsu.value ?: 0) < 0) ReconnectButton(dialogFlag(dialog, DIALOG_RECONNECT, amountText))()
    }
    item {
        Column(Modifier.padding(top = 16.dp)) {
            Text("금고: ${GeneFormat.formatGene((wallet.value?.vaultBalanceMicroGene ?: 0L) / 1_000_000.0)} Gene", style = MaterialTheme.typography.titleSmall)
            Row {
                // Both vault buttons clear the shared amount text before opening, so a previous
                // entry does not carry over.
                OutlinedButton(onClick = { amountText.value = ""; dialog.value = DIALOG_DEPOSIT }) { Text("입금") }
                OutlinedButton(onClick = { amountText.value = ""; dialog.value = DIALOG_WITHDRAW }, modifier = Modifier.padding(start = 8.dp)) { Text("인출") }
            }
        }
    }
    item {
        transferResult.value?.let { (msg, _) -> ErrorMessageText(msg)() }
        reconnectResult.value?.let { (msg, _) -> SuccessMessageText(msg)() }
    }
    if (isMaster.value) {
        item { Text("조르기 대기 ${pendingBegs.value}건", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 16.dp)) }
        item { BegRequestsItem(viewModel)() }
        item { BtcSectionItem(viewModel)() }
    }
}

/** A Boolean view of one dialog id in [dialog]: setting it true opens that dialog with [amount] cleared. */
private fun dialogFlag(dialog: MutableState<Int>, id: Int, amount: MutableState<String>): MutableState<Boolean> =
    object : MutableState<Boolean> {
        // Reads true only while dialog holds this id. Setting true clears the amount and opens
        // this dialog. Setting false sets DIALOG_NONE, which closes whichever dialog is open, not
        // only this one.
        override var value: Boolean
            get() = dialog.value == id
            set(open) { if (open) amount.value = ""; dialog.value = if (open) id else DIALOG_NONE }
        override fun component1() = value
        override fun component2(): (Boolean) -> Unit = { value = it }
    }

/** An amount in Gene, handed on in micro-Gene. */
@Composable
private fun AmountDialog(
    title: String,
    amountText: MutableState<String>,
    onDismiss: () -> Unit,
    extra: @Composable () -> Unit = {},
    onConfirm: (Long) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                extra()
                OutlinedTextField(
                    value = amountText.value, onValueChange = { amountText.value = it }, label = { Text("금액 (Gene)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                amountText.value.toDoubleOrNull()?.let { onConfirm((it * 1_000_000.0).toLong()) }
                onDismiss()
            }) { Text("확인") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
    )
}

/** The master's queue of begs; approving one asks for the amount and shows the upline fees it pays. */
@Composable
fun BegRequestsSection(viewModel: WalletViewModel) {
    val requests by viewModel.begRequests.collectAsState()
    // approving holds the request being approved, and null hides the approval dialog.
    var approving by remember { mutableStateOf<BegCoinDto?>(null) }
    Column {
        Row {
            Text("조르기 요청", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::refreshBegRequests) { Text("새로고침") }
        }
        if (requests.isEmpty()) Text("요청이 없습니다", style = MaterialTheme.typography.bodySmall)
        requests.forEach { req ->
            Row(Modifier.fillMaxWidth()) {
                // Only the first 8 characters of the requester's account id are shown.
                Text("${req.fromAccountId.take(8)} · ${GeneFormat.formatGene(req.amountMicroGene / 1_000_000.0)} Gene", modifier = Modifier.weight(1f))
                TextButton(onClick = { approving = req }) { Text("승인") }
            }
        }
    }
    approving?.let { req ->
        val amountText = remember(req.id) { mutableStateOf(GeneFormat.formatGene(req.amountMicroGene / 1_000_000.0).replace(",", "")) }
        // The fee preview is recomputed from the draft on every recomposition; text that does not
        // parse counts as 0.
        val amount = ((amountText.value.toDoubleOrNull() ?: 0.0) * 1_000_000.0).toLong()
        // 0.1% of the amount for each upline level between the requester and the master.
        val feePerLevel = amount / 1_000
        // Integer division truncates. For example, 5 Gene is 5,000,000 micro-Gene, which gives
        // 5,000 per level; with chonsu 3 the fees are 15,000 and the net is 4,985,000. Amounts
        // under 1,000 micro-Gene pay no fee, and a negative chonsu counts as 0 levels.
        val totalFees = feePerLevel * req.chonsu.coerceAtLeast(0)
        val netAmount = amount - totalFees
        // Confirm calls approveBeg with the full amount, not the net, and only when that amount is
        // above 0. The dialog closes either way.
        AlertDialog(
            onDismissRequest = { approving = null },
            title = { Text("조르기 승인") },
            text = { BegApprovalDialogContent(req, feePerLevel, totalFees, netAmount, amountText) },
            confirmButton = {
                TextButton(onClick = { if (amount > 0) viewModel.approveBeg(req, amount); approving = null }) { Text("승인") }
            },
            dismissButton = { TextButton(onClick = { approving = null }) { Text("취소") } },
        )
    }
}

/** The master's BTC deposit address and what it has received. */
@Composable
fun BtcSection(viewModel: WalletViewModel) {
    val btc by viewModel.btc.collectAsState()
    val status by viewModel.btcStatus.collectAsState()
    var address by remember { mutableStateOf("") }
    Column(Modifier.padding(top = 16.dp)) {
        Row {
            Text("BTC", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::refreshBtc) { Text("새로고침") }
        }
        btc?.let { s ->
            Text("주소: ${s.btcAddress ?: "미등록"}")
            Text("총 수령: ${GeneFormat.formatSat(s.totalReceivedSat)} sat · 슬롯 ${s.slotsEarned}개")
            // A next-slot cost of Long.MAX_VALUE is shown as infinity instead of a number.
            Text("다음 슬롯: ${GeneFormat.formatSat(s.progressTowardNextSlotSat)} / ${if (s.nextSlotCostSat == Long.MAX_VALUE) "∞" else GeneFormat.formatSat(s.nextSlotCostSat)} sat")
            // Each receipt shows the first 10 characters of its transaction id, the amount and the
            // slots it granted.
            s.recentReceipts.forEach { r -> Text("· ${r.txid.take(10)} ${GeneFormat.formatSat(r.amountSat)} sat (+${r.slotsGranted})", style = MaterialTheme.typography.bodySmall) }
        }
        // The address field starts empty and is not filled from the current address; registering
        // sends whatever was typed.
        OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("BTC 주소") })
        TextButton(onClick = { viewModel.setBtcAddress(address) }) { Text("주소 등록") }
        status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
