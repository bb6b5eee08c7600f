/*
 * Renders one chat message as a full-width row whose content sits at the right edge when outgoing
 * and at the left edge otherwise. The row then styles that content by the current theme mode.
 * Colors and typography come from the theme composition local, so every bubble restyles when a
 * different theme is provided above it.
 */
package com.solrafen.messenger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solrafen.messenger.ui.theme.ThemeMode
import com.solrafen.messenger.ui.theme.LocalGbTheme

/**
 * Chat message bubble with mode-specific styling:
 * - TERMINAL: [YOU] / [PEER] prefix, > message format
 * - TERMINAL_MOBILE: rounded 2dp, primary tint for outgoing
 * - DARK_MINIMAL: rounded 12dp, primary tinted outgoing
 */
@Composable
fun GbMessageBubble(text: String, outgoing: Boolean) {
    // Reading the composition local here ties this composable to the nearest provided theme, so it
    // must run inside a composition that provides one.
    val theme = LocalGbTheme.current
    val c = theme.colors

    // The row always fills the width, which gives the arrangement room to push the single child to
    // the start or end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = if (outgoing) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        when (theme.mode) {
            ThemeMode.TERMINAL -> {
                // The column's alignment matches the row's arrangement, so the label and message
                // line up on the sender's side.
                Column(horizontalAlignment = if (outgoing) Alignment.End else Alignment.Start) {
                    Text(
                        text = if (outgoing) "[YOU]" else "[PEER]",
                        color = if (outgoing) c.primary else c.cyan,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = theme.typography.fontFamily
                    )
                    // The message is prefixed with "> ", so "hi" shows as "> hi" in the theme's
                    // font.
                    Text(
                        text = "> $text",
                        color = c.fg,
                        fontSize = 12.sp,
                        fontFamily = theme.typography.fontFamily,
                        modifier = Modifier.padding(top = 1.dp)
                    )
                }
            }
            ThemeMode.TERMINAL_MOBILE -> {
                // Clip comes before background so the fill takes the 2dp rounded shape, and
                // padding comes after it so the inset lies inside the fill. Outgoing bubbles use
                // primary at 15% alpha over whatever is behind them.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            if (outgoing) c.primary.copy(alpha = 0.15f) else c.bg1
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = text,
                        color = c.fg,
                        fontSize = 12.sp,
                        fontFamily = theme.typography.fontFamily
                    )
                }
            }
            ThemeMode.DARK_MINIMAL -> {
                // The same order applies with a 12dp radius, and outgoing messages use a stronger
                // 25% primary tint.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (outgoing) c.primary.copy(alpha = 0.25f) else c.bg1
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // No font family is passed, so this mode uses the default text font rather
                    // than the theme's typography.
                    Text(
                        text = text,
                        color = c.fg,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
