/*
 * Draws the shared top bar in one of three layouts, chosen by the mode of the theme read from
 * LocalGbTheme rather than passed in. Whether onBack is null decides two things: whether a back
 * control appears, and whether the bar shows a fixed app name or the given title. The terminal
 * layout is a hand-built column whose status strip holds the pulsing dot. The other two modes fill
 * the slots of a Material TopAppBar. The private helpers supply each mode's back icon and the
 * mobile title.
 */
package com.solrafen.messenger.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solrafen.messenger.ui.theme.GbColorScheme
import com.solrafen.messenger.ui.theme.GbTheme
import com.solrafen.messenger.ui.theme.LocalGbTheme
import com.solrafen.messenger.ui.theme.ThemeMode

// Shared top bar.
// Renders completely different structures per ThemeMode.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GbTopBar(
    title: String,
    onBack: (() -> Unit)? = null
) {
    // Reads the theme provided higher up in the composition, so a theme change recomposes this bar
    // and can switch it to another layout.
    val theme = LocalGbTheme.current
    val colors = theme.colors

    // Each branch builds its own structure. Only the onBack rule (back control present, title text
    // chosen) is common to them.
    when (theme.mode) {

        // ── TERMINAL: status bar + // prompt title ──
        ThemeMode.TERMINAL -> {
            // The status strip paints its own black background, so bg1 shows only behind the title
            // row below it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.bg1),
                verticalArrangement = Arrangement.Top
            ) {
                // Status bar row — SECURE LINK indicator and cipher info
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black)
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot and its label form one left-hand group with 6dp between them, and
                    // SpaceBetween on the parent row pushes the cipher text to the right edge.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        GbPulsingDot()
                        Text("SECURE LINK", color = colors.primary, fontSize = 9.sp, style = theme.typography.label)
                    }
                    // This is a fixed string, and no connection state is read to produce it.
                    Text("TLS 1.3 · X25519", color = colors.fgMute, fontSize = 9.sp, style = theme.typography.label)
                }
                // Main title row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp, top = 2.dp, end = 16.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // On a root screen no button is drawn, so the title starts right after the 4dp
                    // start padding.
                    if (onBack != null) {
                        IconButton(onClick = onBack) {
                            TerminalBackIcon(colors)
                        }
                    }
                    // With a back handler and title "Chats", this renders "// CHATS" in primary.
                    // With no handler the title argument is ignored, and the fixed app name shows
                    // in fg.
                    Text(
                        text = if (onBack == null) "SOLRAFEN//MESSENGER" else "// ${title.uppercase()}",
                        color = if (onBack == null) colors.fg else colors.primary,
                        fontFamily = theme.typography.fontFamily,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // ── MOBILE: Material TopAppBar ───────────
        ThemeMode.TERMINAL_MOBILE -> {
            // This branch has no status strip. The title and back icon go into the TopAppBar's
            // slots over a bg1 container.
            TopAppBar(
                title = { TopBarTitle(onBack, colors, theme, title) },
                navigationIcon = {
                    if (onBack != null) {
                        // The navigationIcon slot stays empty when onBack is null.
                        IconButton(onClick = onBack) { MobileBackIcon(colors) }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bg1)
            )
        }

        // ── MINIMAL ─────────────────────────────────────────────────
        ThemeMode.DARK_MINIMAL -> {
            // Minimal mode shows "Messenger" or the title with its case unchanged, always in fg.
            // No fontFamily is passed, so the theme font is not applied here.
            TopAppBar(
                title = {
                    Text(
                        if (onBack == null) "Messenger" else title,
                        color = colors.fg
                    )
                },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) { MinimalBackIcon(colors) }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bg1)
            )
        }
    }
}

// Pulsing dot used in the SECURE LINK status bar
@Composable
fun GbPulsingDot() {
    val theme = LocalGbTheme.current
    // The transition is remembered across recompositions, so the pulse keeps running instead of
    // restarting on each recomposition.
    val inf = rememberInfiniteTransition(label = "dot")
    // Alpha runs from 1 to 0.3 over 800 ms and then reverses, so a full fade-out-and-back cycle
    // takes 1600 ms.
    val alpha by inf.animateFloat(
        initialValue = 1f, targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "alpha"
    )
    // The box is clipped to a circle before the background is drawn, so the faded primary fill is
    // round.
    Box(
        modifier = Modifier
            .size(7.dp)
            .clip(CircleShape)
            .background(theme.colors.primary.copy(alpha = alpha))
    )
}

/**
 * Draws a small tag: a 1dp border at 40% of the given color over a 6% tint, with the text in the
 * full color and the theme font.
 */
@Composable
fun GbPill(text: String, color: Color) {
    val theme = LocalGbTheme.current
    Box(
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(1.dp))
            .background(color.copy(alpha = 0.06f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The 0.10em letter spacing scales with the font size, giving about 0.9sp between letters
        // at 9sp.
        Text(text, color = color, fontSize = 9.sp, fontFamily = theme.typography.fontFamily, letterSpacing = 0.10.em)
    }
}

// Terminal back button: a bracketed arrow in the accent color.
@Composable
private fun TerminalBackIcon(colors: GbColorScheme) {
    Text("[<]", color = colors.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/**
 * Tinted primary, matching the mobile title color whenever a back handler exists.
 */
@Composable
private fun MobileBackIcon(colors: GbColorScheme) {
    // The content description string is what accessibility services announce for this icon.
    Icon(Icons.Default.ArrowBack, contentDescription = "뒤로", tint = colors.primary)
}

/**
 * The same arrow as the mobile icon, but tinted fg to match the minimal title color.
 */
@Composable
private fun MinimalBackIcon(colors: GbColorScheme) {
    Icon(Icons.Default.ArrowBack, contentDescription = "뒤로", tint = colors.fg)
}

// Mobile title: the app name on a root screen, the screen's title elsewhere, in the theme's font.
@Composable
private fun TopBarTitle(onBack: (() -> Unit)?, colors: GbColorScheme, theme: GbTheme, title: String) {
    // Unlike the terminal title, there is no "// " prefix and no explicit fontSize, so the text
    // size comes from the title text style that TopAppBar provides.
    Text(
        text = if (onBack == null) "SOLRAFEN//MESSENGER" else title.uppercase(),
        color = if (onBack == null) colors.fg else colors.primary,
        fontFamily = theme.typography.fontFamily,
        fontWeight = FontWeight.Bold,
    )
}
