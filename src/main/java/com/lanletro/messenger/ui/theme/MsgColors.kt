/*
 * Holds every color a screen needs for one theme variant, so switching themes means swapping one
 * whole palette.
 */
package com.lanletro.messenger.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The isDark field marks which variant the palette is.
 */
data class MsgColors(
    val bg: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val accentSoft: Color,
    val bubbleOut: Color,
    val bubbleOutEnd: Color,
    val bubbleOutText: Color,
    val bubbleIn: Color,
    val bubbleInText: Color,
    val online: Color,
    val unread: Color,
    val isDark: Boolean,
    val danger: Color = Color(0xFFE53935),
)
