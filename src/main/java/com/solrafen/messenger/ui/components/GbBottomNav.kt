/*
 * Draws a bottom tab bar whose layout is chosen by the theme mode read from LocalGbTheme. The
 * caller supplies the items, the route now shown and a callback. A tab counts as selected only
 * when its route equals currentRoute exactly, so a null or unmatched route highlights no tab.
 * Tapping a tab passes that item's route to onSelect. The bar keeps no state of its own, so the
 * highlight moves only once the caller passes a new currentRoute.
 */
package com.solrafen.messenger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.solrafen.messenger.ui.theme.LocalGbTheme
import com.solrafen.messenger.ui.theme.ThemeMode

/**
 * Bottom-navigation bar that adapts to the active theme.
 *
 *  - Terminal: black row of tabs with monospace labels, primary colour and
 *    an underline on the active tab.
 *  - Terminal mobile and dark minimal: Material NavigationBar with primary
 *    accent; terminal mobile shows the short monospace labels.
 */
@Composable
fun GbBottomNav(
    items: List<GbNavItem>,
    currentRoute: String?,
    onSelect: (String) -> Unit,
) {
    // Reading the composition local ties this composable to the theme, so a theme change
    // recomposes it and can switch the branch below.
    val gb = LocalGbTheme.current
    val c = gb.colors

    // The mode selects one of two layouts; TERMINAL_MOBILE and DARK_MINIMAL share the Material one
    // and differ only in label text and font.
    when (gb.mode) {
        ThemeMode.TERMINAL -> {
            // Fixed footer built from equally weighted tab columns.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .height(54.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Each tab column has weight 1f, so the tabs split the width equally whatever
                // their label length; with four items, each gets a quarter.
                items.forEach { item ->
                    val selected = currentRoute == item.route
                    // One colour serves both the icon and the label, so a tab's parts always
                    // change colour together.
                    val color = if (selected) c.primary else c.fgMute
                    // The padding is applied after clickable, so the padded area is inside the
                    // touch target. Role.Tab and the click label let accessibility services
                    // announce it as a tab.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(
                                role = Role.Tab,
                                onClickLabel = item.termLabel,
                            ) { onSelect(item.route) }
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // The description is null because the label below already names the tab.
                        Icon(
                            item.icon,
                            contentDescription = null,
                            tint = color,
                            modifier = Modifier.size(18.dp),
                        )
                        // The label is very small (7sp) and uses the theme's font family, so a
                        // long termLabel may not fit the tab's share of the width.
                        Text(
                            text = item.termLabel,
                            color = color,
                            fontFamily = gb.typography.fontFamily,
                            fontSize = 7.sp,
                            letterSpacing = 0.1.em,
                        )
                        // Only the selected tab adds the 2dp bar and its spacing, so columns
                        // differ in height; top alignment keeps icons level across tabs.
                        if (selected) {
                            Box(
                                modifier = Modifier
                                    .size(width = 16.dp, height = 2.dp)
                                    .background(c.primary),
                            )
                        }
                    }
                }
            }
        }
        ThemeMode.TERMINAL_MOBILE,
        ThemeMode.DARK_MINIMAL -> {
            // Material draws the item layout, and the bar's background comes from the theme's bg1.
            NavigationBar(
                containerColor = c.bg1,
            ) {
                items.forEach { item ->
                    val selected = currentRoute == item.route
                    // The selection pill behind the icon is drawn in bg0, and unselected icons and
                    // text use fgMute, matching the terminal branch.
                    NavigationBarItem(
                        selected = selected,
                        onClick = { onSelect(item.route) },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = {
                            Text(
                                // Terminal mobile uses the short terminal
                                // label; other themes use the full label.
                                text = if (gb.mode == ThemeMode.TERMINAL_MOBILE) item.termLabel else item.label,
                                fontSize = 10.sp,
                                fontFamily = if (gb.mode == ThemeMode.TERMINAL_MOBILE)
                                    gb.typography.fontFamily else null,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = c.primary,
                            selectedTextColor = c.primary,
                            indicatorColor = c.bg0,
                            unselectedIconColor = c.fgMute,
                            unselectedTextColor = c.fgMute,
                        ),
                    )
                }
            }
        }
    }
}
