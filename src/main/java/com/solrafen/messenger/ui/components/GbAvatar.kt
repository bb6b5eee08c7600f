/*
 * Draws a fixed 40 dp avatar showing one uppercased initial, with shape, colors and font taken
 * from the theme in LocalGbTheme. The accent color falls back to the theme's primary and tints
 * both the letter and a faded border over the bg1 fill.
 */
package com.solrafen.messenger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solrafen.messenger.ui.theme.LocalGbTheme
import com.solrafen.messenger.ui.theme.ThemeMode

/**
 * 이니셜 1글자 아바타.
 * 모드별 shape: Dark Minimal → `Circle`, 나머지 → `RoundedCornerShape(4.dp)`.
 * 스크린 리더용으로 "Avatar: 이니셜" 형태의 contentDescription 을 붙인다.
 */
@Composable
fun GbAvatar(
    initial: String,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
) {
    val gb = LocalGbTheme.current
    // Color.Unspecified marks that no color was given, so callers passing nothing get
    // gb.colors.primary.
    val resolved = if (color == Color.Unspecified) gb.colors.primary else color
    val shape = when (gb.mode) {
        ThemeMode.DARK_MINIMAL -> CircleShape
        else -> RoundedCornerShape(4.dp)
    }
    // clip precedes background so the bg1 fill takes the shape's outline; the border draws the
    // same shape with the accent's alpha set to 0.4.
    Box(
        modifier = modifier
            // 시각 이니셜을 스크린 리더가 식별할 수 있도록 설명을 붙인다.
            .semantics { contentDescription = "Avatar: $initial" }
            .size(40.dp)
            .clip(shape)
            .background(gb.colors.bg1)
            .border(1.dp, resolved.copy(alpha = 0.4f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // Only the first character shows, so "kim" renders K and an empty initial shows ?; the
        // description above still uses the full string.
        Text(
            text = initial.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
            color = resolved,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = gb.typography.fontFamily,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
    }
}
