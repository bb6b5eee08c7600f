/*
 * Shows a status message in small body text below a 4 dp gap, using the theme's primary color for
 * recognized success wording and the error color for everything else.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ErrorMessageText(private val msg: String) {
@Composable
    operator fun invoke() {
        Spacer(modifier = Modifier.height(4.dp))
        val errorColor = MaterialTheme.colorScheme.error
        val primaryColor = MaterialTheme.colorScheme.primary

        // Plain substring matching: containing any one of these three phrases counts as success;
        // any other message, including an empty one, stays error-colored.
        val isSuccess = msg.contains("완료") || msg.contains("요청했습니다") || msg.contains("불러왔습니다")

        Text(
            text = msg,
            color = if (isSuccess) primaryColor else errorColor,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
