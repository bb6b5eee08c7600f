/*
 * Shows a centered title filling the screen inside 24dp padding, and sends system back presses to
 * the caller's callback.
 */
package com.solrafen.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BugReportScreen(onBack: () -> Unit = {}) {
    // With the default empty onBack, back presses are consumed and go nowhere.
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text("버그 리포트 화면 — 준비 중", style = MaterialTheme.typography.titleMedium)
    }
}
