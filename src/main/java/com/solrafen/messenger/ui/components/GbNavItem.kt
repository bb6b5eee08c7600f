package com.solrafen.messenger.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation item data */
data class GbNavItem(
    val route: String,
    val label: String,
    val termLabel: String,
    val icon: ImageVector
)
