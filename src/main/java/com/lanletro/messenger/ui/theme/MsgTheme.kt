/*
 * Picks a light or dark palette from a theme mode, an hour and the system dark setting, and hands
 * palettes to composables through a composition local. resolveColors turns the dark decision into
 * a palette, and msgColors reads whichever palette an enclosing provider set.
 */
package com.lanletro.messenger.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import com.lanletro.messenger.util.Prefs

private val DayColors = MsgColors(
    bg            = Color(0xFFF7F5FC),
    surface       = Color(0xFFFFFFFF),
    surfaceAlt    = Color(0xFFF0ECF9),
    border        = Color(0xFFE2DCF0),
    textPrimary   = Color(0xFF181524),
    textSecondary = Color(0xFF6E6785),
    accent        = Color(0xFF5E35B1),
    accentSoft    = Color(0xFFEDE7F6),
    bubbleOut     = Color(0xFF673AB7),
    bubbleOutEnd  = Color(0xFF5E35B1),
    bubbleOutText = Color(0xFFFFFFFF),
    bubbleIn      = Color(0xFFFFFFFF),
    bubbleInText  = Color(0xFF181524),
    online        = Color(0xFF22C55E),
    unread        = Color(0xFF5E35B1),
    isDark        = false,
)

private val NightColors = MsgColors(
    bg            = Color(0xFF110F1A),
    surface       = Color(0xFF1A1726),
    surfaceAlt    = Color(0xFF231F33),
    border        = Color(0xFF352F4D),
    textPrimary   = Color(0xFFF3F1FA),
    textSecondary = Color(0xFFA79FC4),
    accent        = Color(0xFF5E35B1),
    accentSoft    = Color(0xFF2E2249),
    bubbleOut     = Color(0xFF5E35B1),
    bubbleOutEnd  = Color(0xFF4527A0),
    bubbleOutText = Color(0xFFFFFFFF),
    bubbleIn      = Color(0xFF221E31),
    bubbleInText  = Color(0xFFF3F1FA),
    online        = Color(0xFF22C55E),
    unread        = Color(0xFF5E35B1),
    isDark        = true,
)

/**
 * Without a provider higher in the tree, readers get the light palette.
 */
val LocalMsgColors: ProvidableCompositionLocal<MsgColors> = compositionLocalOf { DayColors }

/**
 * Modes other than DAY and NIGHT go dark when the system is dark, and otherwise from hour 20
 * through hour 6: hour 6 gives dark, hour 7 gives light.
 */
fun resolveDark(themeMode: String, hour: Int, systemDark: Boolean): Boolean = when (themeMode) {
    Prefs.THEME_DAY -> false
    Prefs.THEME_NIGHT -> true
    else    -> systemDark || hour >= 20 || hour < 7
}

fun resolveColors(themeMode: String, hour: Int, systemDark: Boolean): MsgColors =
    if (resolveDark(themeMode, hour, systemDark)) NightColors else DayColors

fun isDarkThemeNow(themeMode: String, hour: Int, systemDark: Boolean): Boolean =
    resolveColors(themeMode, hour, systemDark).isDark

/**
 * Reads the composition local, so it works only inside composition.
 */
val msgColors: MsgColors
    @Composable get() = LocalMsgColors.current

/**
 * The same palette as msgColors, under the name its callers use. The JVM name differs from the
 * property's getter, which would otherwise clash with it.
 */
@Composable
@JvmName("currentMsgColors")
fun getMsgColors(): MsgColors = LocalMsgColors.current
