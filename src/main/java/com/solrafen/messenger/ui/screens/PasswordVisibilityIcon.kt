/*
 * Draws the password visibility icon from the shared visible flag.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
public fun PasswordVisibilityIcon(visible: MutableState<Boolean>) {
  Icon(
    if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
    null,
  )
}
