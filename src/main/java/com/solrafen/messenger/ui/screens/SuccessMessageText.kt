/*
 * Shows a status message in small body text below a 4 dp gap, using the theme's primary color when
 * the text reports success and the error color otherwise.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SuccessMessageText(private val msg: String) {
@Composable
    operator fun invoke() {
        Spacer(modifier = Modifier.height(4.dp))
        val primaryColor = MaterialTheme.colorScheme.primary
        val errorColor = MaterialTheme.colorScheme.error

        // Success is a single substring test, so any message lacking that word, including an empty
        // one, renders in the error color.
        Text(
            text = msg,
            color = if (msg.contains("성공")) primaryColor else errorColor,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
