/*
 * Renders the body of a dialog for a pending beg request: a requester line, three read-only amount
 * lines and an editable amount field. Every figure arrives precomputed from the caller and is only
 * scaled and formatted here, so the fee math happens elsewhere. The text field writes straight
 * into the caller's MutableState, which is how the typed amount gets back to whoever shows the
 * dialog.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.solrafen.messenger.shared.BegCoinDto
import com.solrafen.messenger.ui.common.GeneFormat

/**
 * feePerLevel, totalFees and netAmount share the millionth unit, and none are checked against each
 * other, so the caller must keep them consistent.
 */
@Composable
internal fun BegApprovalDialogContent(
    request: BegCoinDto,
    feePerLevel: Long,
    totalFees: Long,
    netAmount: Long,
    amountText: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shows only the first 8 characters of fromAccountId, and the "..." is appended even when
        // the id is shorter than that.
        Text(
            text = "요청자: ${request.fromAccountId.take(8)}... (${request.chonsu}촌)",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Amounts are held in millionths of a Gene.
        Text(
            text = "상위 촌수 수수료 (각 0.1%): ${GeneFormat.formatGene(feePerLevel / 1_000_000.0)} Gene",
            style = MaterialTheme.typography.labelSmall,
        )
        // Example: a totalFees of 2_500_000 becomes 2.5 before formatGene sees it.
        Text(
            text = "총 수수료 합계: ${GeneFormat.formatGene(totalFees / 1_000_000.0)} Gene",
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = "요청자 수령액: ${GeneFormat.formatGene(netAmount / 1_000_000.0)} Gene",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Every keystroke is stored unparsed, and the Decimal keyboard only picks the soft
        // keyboard layout without blocking other characters, so whoever reads amountText must
        // validate it.
        OutlinedTextField(
            value = amountText.value,
            onValueChange = { amountText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("금액") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
    }
}
