/*
 * Row of two buttons for the floating action menu; both buttons close the menu by clearing
 * fabMenu.
 */
package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
public fun ChatListFabMenu(onCreateGroup: () -> Unit, fabMenu: MutableState<Boolean>) {
  Row {
    TextButton(
      onClick = {
        fabMenu.value = false
        onCreateGroup()
      },
    ) { Text("그룹방 만들기") }
    // The second button only closes the menu and triggers no further action.
    TextButton(
      onClick = {
        fabMenu.value = false
      },
    ) { Text("대화방 만들기") }
  }
}
