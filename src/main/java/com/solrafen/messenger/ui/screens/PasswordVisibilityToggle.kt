/*
 * Icon button flipping the shared visible flag on each tap; the icon reads the same state.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
public fun PasswordVisibilityToggle(visible: MutableState<Boolean>) {
  IconButton(onClick = { visible.value = !visible.value }) { PasswordVisibilityIcon(visible) }
}
