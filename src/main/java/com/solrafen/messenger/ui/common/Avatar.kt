package com.solrafen.messenger.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solrafen.messenger.core.crypto.ProfileColors

/**
 * Profile avatar: a colored circle with the first letter of [label].
 *
 * The circle uses [colorIndex] if given, otherwise a deterministic palette
 * color from [ProfileColors] keyed by [seed], so the same seed always
 * renders the same color.
 *
 * Optional emoji [tag]: if set, a small emoji badge is overlaid towards the
 * bottom-right corner.
 */
@Composable
fun Avatar(
    seed: String,
    label: String,
    size: Dp = 40.dp,
    colorIndex: Int? = null,
    tier: Int = 0,
    tag: String? = null,
) {
    // An empty label renders "?". Otherwise only the first char is shown, uppercased.
    val initial = label.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Box(
        modifier = Modifier.size(size),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(Color(colorIndex ?: ProfileColors.pickFor(seed))),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = initial,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Tier badge in the bottom-right corner
        if (tier > 0) {
            // The badge is 38% of the avatar and offset by 62%, so its far edge lands exactly on
            // the avatar edge. For a 40dp avatar that is a 15.2dp badge at 24.8dp.
            val badgeSize = size * 0.38f
            Box(
                modifier = Modifier
                    .size(badgeSize)
                    .offset(x = size * 0.62f, y = size * 0.62f)
                    .clip(CircleShape)
                    .background(tierBadgeColor(tier)),
                contentAlignment = Alignment.Center,
            ) {
                // The digit fills 55% of the badge, so a 40dp avatar gives about 8.4sp. Line
                // height equals font size, so no extra leading pushes the digit off-center.
                val fontSize = badgeSize.value * 0.55f
                Text(
                    text = "$tier",
                    color = Color.White,
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = fontSize.sp,
                )
            }
        }
        // Emoji tag badge towards the bottom-right corner
        if (tag != null) {
            // At 45% size and a 65% offset, this badge reaches 110% and overhangs the avatar
            // bounds. It is declared after the tier badge, so it draws over it.
            val badgeSize = size * 0.45f
            Box(
                modifier = Modifier
                    .size(badgeSize)
                    .offset(x = size * 0.65f, y = size * 0.65f)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = tag,
                    fontSize = (badgeSize.value * 0.7f).sp,
                )
            }
        }
    }
}

/** Returns the tier badge tint color for a given tier (1–5). */
private fun tierBadgeColor(tier: Int): Color = when (tier) {
    // Tiers outside 1–5 fall to transparent, leaving the white number with no backing circle.
    1 -> Color(0xFF9E9E9E) // grey
    2 -> Color(0xFF43A047) // green
    3 -> Color(0xFF1E88E5) // blue
    4 -> Color(0xFF8E24AA) // purple
    5 -> Color(0xFFFF8F00) // amber
    else -> Color.Transparent
}

/**
 * Compute the coin tier (1–5) from a microGene balance.
 * Returns 0 below 10,000,000 microGene.
 */
fun coinTierFromMicro(microGene: Long): Int = when {
    // Checked from highest down so the first match wins. Each tier is ten times the one below it,
    // and negatives give 0.
    microGene >= 100_000_000_000L -> 5
    microGene >= 10_000_000_000L  -> 4
    microGene >= 1_000_000_000L   -> 3
    microGene >= 100_000_000L     -> 2
    microGene >= 10_000_000L      -> 1
    else                          -> 0
}
