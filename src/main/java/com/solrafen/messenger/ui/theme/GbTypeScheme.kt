/*
 * Builds a type scheme from a single font family, so every style in it shares that family; a
 * monospace scheme and a platform-default scheme are each built once and shared.
 */
package com.solrafen.messenger.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

data class GbTypeScheme(
    val fontFamily: FontFamily,
    val heading: TextStyle,
    val body: TextStyle,
    val label: TextStyle,
    val caption: TextStyle,
)

/** Monospace type for the terminal modes. */
val monoTypeScheme = typeScheme(FontFamily.Monospace)

/** The platform font for Dark Minimal. */
val systemTypeScheme = typeScheme(FontFamily.Default)

/**
 * Sizes step down from heading 18sp to caption 10sp; only heading and label set a weight.
 */
private fun typeScheme(family: FontFamily) = GbTypeScheme(
    fontFamily = family,
    heading = TextStyle(fontFamily = family, fontSize = 18.sp, fontWeight = FontWeight.Bold),
    body = TextStyle(fontFamily = family, fontSize = 14.sp),
    label = TextStyle(fontFamily = family, fontSize = 11.sp, fontWeight = FontWeight.Medium),
    caption = TextStyle(fontFamily = family, fontSize = 10.sp),
)
