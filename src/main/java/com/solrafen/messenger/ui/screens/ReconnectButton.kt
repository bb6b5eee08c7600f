/*
 * Draws a full-width reconnect button in the theme's error color after an 8 dp gap. Clicking it
 * only raises the shared showReconnect flag, and whatever composable observes that state decides
 * how to react.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReconnectButton(
    private val showReconnect: MutableState<Boolean>
) {
@Composable
    operator fun invoke() {
        Spacer(modifier = Modifier.height(8.dp))
        // The click only sets the flag to true and never clears it here, so repeated clicks change
        // nothing; resetting it is left to the observer.
        Button(
            onClick = { showReconnect.value = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error
            )
        ) { Text("마스터와 재연결") }
    }
}
