/*
 * Renders a wallet summary card inside a lazy list item, reading the balance and cumulative
 * earnings from the observed wallet entity and a count of degrees from the master from a second
 * state. Amounts are held as micro-Gene longs and divided by one million to get Gene before
 * GeneFormat formats them. The count picks one of three status lines. A premine line appears only
 * when the view model reports master status and the wallet carries the premine flag.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solrafen.messenger.core.storage.entities.WalletEntity
import com.solrafen.messenger.ui.common.GeneFormat

/**
 * Both states are read during composition, so a change to either redraws the card. A null wallet
 * still shows the card, with zero amounts.
 */
@Composable
internal fun LazyItemScope.WalletItemContent(
    viewModel: WalletViewModel,
    wallet: State<WalletEntity?>,
    chonsu: State<Int?>
) {
    // Wallet Summary Card
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("잔액", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelLarge)
            Spacer(modifier = Modifier.height(4.dp))
            // For example, 2_500_000 micro-Gene becomes 2.5 before formatting; a null wallet falls
            // back to 0L and formats 0.0.
            Text(
                "${GeneFormat.formatGene((wallet.value?.balanceMicroGene ?: 0L).toDouble() / 1_000_000.0)} Gene",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "누적 채굴: ${GeneFormat.formatGene((wallet.value?.totalEarnedMicroGene ?: 0L).toDouble() / 1_000_000.0)} Gene",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodySmall
            )
            // A null count hides the whole status block, including its spacer.
            chonsu.value?.let { count ->
                Spacer(modifier = Modifier.height(4.dp))
                // Zero means this wallet is the master itself, a positive number is shown as that
                // many degrees from the master, and any negative number is treated as a broken
                // link.
                val statusText = when {
                    count == 0 -> "★ 본인이 마스터입니다"
                    count > 0 -> "🔗 마스터와 ${count}촌"
                    else -> "⚠️ 마스터와 연결 끊김"
                }
                Text(
                    text = statusText,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
                
                // 연결이 끊긴 경우 추가 메시지
                if (count < 0) {
                    // Shown only with the negative-count status, in the theme's error color at 90%
                    // opacity.
                    Text(
                        text = "상위 촌수의 이탈로 연결이 끊어졌습니다. 채팅 및 조르기가 불가능합니다.",
                        color = MaterialTheme.colorScheme.error.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Premine badge for master
            if (viewModel.isMaster() && wallet.value?.premineApplied == true) {
                // Both conditions must hold; comparing premineApplied with true also rules out a
                // null wallet.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    "★ 마스터 프리마인 적용됨 (100,000,000 Gene)",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
