/*
 * Shows the user's Gene balance, fixed limit notes, a result or "calculating" banner and a
 * two-column grid of mini-games. Tapping a card opens a bet dialog whose buttons call a
 * GamesViewModel play method with the chosen option and the bet in micro-Gene, then close the
 * dialog right away. The outcome then comes back through the view model's status, isPlaying and
 * wallet flows, which this screen collects. Data flows one way: GameDialog parses the typed amount
 * into betMicro and canPlay, and GameControls turns a button press into exactly one play call.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.solrafen.messenger.ui.common.GeneFormat
import kotlinx.coroutines.delay

/**
 * Grid order follows this list. The first string of each entry is the key that GameControls
 * switches on, so a new entry needs a matching branch there or its dialog shows no play buttons.
 * The multiplier text is display-only here and is not used in any calculation on this screen.
 */
private val GAMES = listOf(
    GameInfo("rps",    "✂️", "가위바위보",    "마스터와 1:1 대결",        "승리 +1x"),
    GameInfo("coin",   "🪙", "동전 던지기",   "앞면 또는 뒷면 선택",      "승리 +1x"),
    GameInfo("oddeven","🔢", "홀짝",          "1~10 숫자의 홀짝 예측",   "승리 +1x"),
    GameInfo("updown", "📈", "업다운",         "숫자가 높은지(6~10) 낮은지(1~5)", "승리 +1x"),
    GameInfo("card",   "🃏", "카드 대결",     "A~K 카드, 높은 카드 승리", "승리 +1x"),
    GameInfo("dice",   "🎲", "주사위 대결",   "1~6 주사위, 높은 눈 승리", "승리 +1x"),
    GameInfo("ladder", "🪜", "사다리 타기",   "3개 사다리 중 1개 당첨",   "당첨 +2x"),
    GameInfo("number", "🔍", "숫자 맞추기",   "1~5 숫자 예측 (20% 확률)", "적중 +4x"),
    GameInfo("box",    "📦", "복불복 상자",   "5개 상자 중 1개 선택 (20%)", "당첨 +4x"),
    GameInfo("slots",  "🎰", "슬롯머신",     "3릴 전부 일치 잭팟",       "잭팟 +20x"),
)

@Composable
fun GamesScreen(
    viewModel: GamesViewModel = hiltViewModel(),
) {
    // Each collected flow triggers recomposition when it emits, so the banner, balance and grid
    // all update without explicit refresh calls.
    val status by viewModel.status.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val wallet by viewModel.wallet.collectAsState()
    // A null value means no dialog is shown. A card tap sets it and closing the dialog clears it,
    // and remember keeps it across recompositions.
    var selectedGame by remember { mutableStateOf<GameInfo?>(null) }

    // Auto-dismiss status after 6 seconds
    LaunchedEffect(status) {
        // The effect is keyed on status, so each new message cancels the previous timer and gets
        // its own full 6 seconds. A change to null restarts the effect, which then does nothing.
        // The timer also runs while the suspense banner hides the message.
        if (status != null) {
            delay(6000)
            viewModel.consumeStatus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(16.dp))

        // Balance card
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            shape = RoundedCornerShape(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("💰 내 잔액", style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer)
                // A null wallet shows as zero. The micro-Gene amount is divided by a million
                // before formatting, so 2_500_000 becomes 2.5.
                Text(
                    GeneFormat.formatGene((wallet?.balanceMicroGene ?: 0L) / 1_000_000.0) + " Gene",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // Limits info
        Text(
            "시간당 20회 한도 | 베트 최대 5 Gene | 수수료 1%",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "본 게임의 난수 생성은 마스터가 보장합니다.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(8.dp))

        // Suspense banner while playing, result banner otherwise
        if (isPlaying) {
            SuspenseBanner()
            Spacer(Modifier.height(8.dp))
        } else {
            status?.let {
                // Success is judged only by substrings of the message text: "won", "guessed
                // right", "prize won" or "jackpot" in Korean. A message containing one of them
                // gets primary colors, and every other message, including errors, gets error
                // colors.
                val ok = it.contains("이겼") || it.contains("맞췄") || it.contains("당첨") || it.contains("잭팟")
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (ok) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.errorContainer,
                    ),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        it,
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (ok) MaterialTheme.colorScheme.onPrimaryContainer
                        else MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
        }

        // Game grid
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Each card only records which game was picked. The dialog that follows does the
            // actual betting.
            items(GAMES) { game ->
                GameCard(game = game, onClick = { selectedGame = game })
            }
        }
    }

    // Bet dialog
    selectedGame?.let { game ->
        GameDialog(
            game = game,
            viewModel = viewModel,
            onDismiss = { selectedGame = null },
        )
    }
}

@Composable
private fun SuspenseBanner() {
    // One infinite transition drives both animations, so they start together and stop when the
    // banner leaves composition.
    val transition = rememberInfiniteTransition(label = "suspense")
    // Opacity runs linearly from 0.3 to 1 over 600 ms and back, so one full pulse takes 1.2 s.
    val alpha by transition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    // Animated ellipsis via counter
    val dots by transition.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "dots",
    )
    // The dots value climbs linearly from 0 to 3 every 900 ms and then restarts. toInt plus one
    // gives 1, 2 and then 3 dots, each for about 300 ms.
    val dotStr = ".".repeat(dots.toInt() + 1)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
        ),
        shape = RoundedCornerShape(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Only the text fades. The card background stays fully opaque.
            Text(
                "🎲 두근두근$dotStr 결과 계산 중",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                modifier = Modifier.alpha(alpha),
            )
        }
    }
}

/**
 * The whole card is clickable. It shows the emoji, name, description and multiplier of one GAMES
 * entry, top to bottom.
 */
@Composable
internal fun GameCard(game: GameInfo, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(game.emoji, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            Text(game.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(game.desc, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            Text(game.multiplier, style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun GameDialog(game: GameInfo, viewModel: GamesViewModel, onDismiss: () -> Unit) {
    // Because this state lives inside the dialog, it is dropped when selectedGame becomes null.
    // Every newly opened dialog therefore starts with an empty amount.
    var betRaw by remember { mutableStateOf("") }
    // Empty or unparsable input such as "." or "1.2.3" becomes 0.0. That yields a betMicro of 0
    // and keeps every play button disabled.
    val bet = betRaw.toDoubleOrNull() ?: 0.0
    // The amount in Gene is scaled to micro-Gene and truncated, so "1.5" becomes 1_500_000, and
    // anything below one micro-Gene, like "0.0000001", becomes 0.
    val betMicro = (bet * 1_000_000).toLong()
    // A bet is playable only if it is at least one micro-Gene and no more than MAX_BET_MICRO, both
    // ends inclusive.
    val canPlay = betMicro in 1..MAX_BET_MICRO

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${game.emoji} ${game.name}") },
        text = {
            Column {
                Text(game.desc, style = MaterialTheme.typography.bodySmall)
                Text("${game.multiplier} | 수수료 1%",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = betRaw,
                    onValueChange = { v -> betRaw = v.filter { it.isDigit() || it == '.' } },
                    label = { Text("Gene 금액") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                Spacer(Modifier.height(16.dp))
                // The controls get the already-parsed amount and the validity flag, so the bet
                // rule lives only in this dialog.
                GameControls(game, betMicro, canPlay, viewModel, onDismiss)
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("닫기") }
        },
    )
}

@Composable
private fun GameControls(
    game: GameInfo,
    betMicro: Long,
    canPlay: Boolean,
    viewModel: GamesViewModel,
    onDismiss: () -> Unit,
) {
    // There is no else branch, so a key not listed here renders no controls at all. Every button
    // fires its play call and then dismisses the dialog in the same click, which means the result
    // is shown on the main screen, not here.
    when (game.key) {
        "coin" -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // The coin choice is sent as 0 for heads and 1 for tails.
            Button(onClick = { viewModel.playCoin(0, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) { Text("🪙 앞면") }
            Button(onClick = { viewModel.playCoin(1, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) { Text("🔵 뒷면") }
        }
        "dice" -> Button(
            onClick = { viewModel.playDice(betMicro); onDismiss() },
            Modifier.fillMaxWidth(), enabled = canPlay,
        ) { Text("🎲 주사위 굴리기") }
        "rps" -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
            // Each pair links a label to the value sent: 0 for scissors, 1 for rock and 2 for
            // paper.
            listOf(Pair("✂️ 가위", 0), Pair("🪨 바위", 1), Pair("📄 보", 2)).forEach { (label, v) ->
                Button(onClick = { viewModel.playRps(v, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) {
                    Text(label, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        "oddeven" -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // The odd/even guess is sent as 0 for odd and 1 for even.
            Button(onClick = { viewModel.playOddEven(0, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) { Text("홀🔢") }
            Button(onClick = { viewModel.playOddEven(1, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) { Text("짝🔣") }
        }
        "updown" -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // 0 predicts a high number (6 to 10) and 1 predicts a low one (1 to 5), matching the
            // button labels.
            Button(onClick = { viewModel.playUpDown(0, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) { Text("업📈(6~10)") }
            Button(onClick = { viewModel.playUpDown(1, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) { Text("다운📉(1~5)") }
        }
        "card" -> Button(
            onClick = { viewModel.playCard(betMicro); onDismiss() },
            Modifier.fillMaxWidth(), enabled = canPlay,
        ) { Text("🃏 카드 뽑기") }
        "ladder" -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
            (0..2).forEach { i ->
                Button(onClick = { viewModel.playLadder(i, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) {
                    // The ladder index sent is zero-based (0 to 2) but shown to the user as 1 to
                    // 3.
                    Text("${i + 1}번")
                }
            }
        }
        "number" -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp), Alignment.Top) {
            (0..4).forEach { i ->
                Button(onClick = { viewModel.playNumber(i, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) {
                    // The number guess is sent zero-based (0 to 4) while the label shows 1 to 5.
                    // For example, pressing "3" sends 2.
                    Text("${i + 1}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        "box" -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp), Alignment.Top) {
            (0..4).forEach { i ->
                OutlinedButton(onClick = { viewModel.playBox(i, betMicro); onDismiss() }, Modifier.weight(1f), enabled = canPlay) {
                    // The box index is likewise sent as 0 to 4 and labelled 1 to 5. Outlined
                    // buttons set these choices apart visually from the other games' filled
                    // buttons.
                    Text("📦${i + 1}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        "slots" -> Button(
            onClick = { viewModel.playSlots(betMicro); onDismiss() },
            Modifier.fillMaxWidth(), enabled = canPlay,
        ) { Text("🎰 슬롯 돌리기") }
    }
}
