/*
 * Builds the UI root: a Material theme, a full-screen surface in the background color, and the app
 * content inside.
 */
package com.lanletro.messenger.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.lanletro.messenger.ui.theme.MsgColors
import com.lanletro.messenger.util.Prefs

/**
 * Values are fixed at construction, so Content takes no parameters.
 */
class MainActivityOnCreateTheme(
    private val scheme: ColorScheme,
    private val colors: MsgColors,
    private val locked: Boolean,
    private val prefs: Prefs,
    private val activity: MainActivity,
    private val vm: MessengerViewModel,
    private val themeMode: MutableState<String>,
) {
    @Composable
    fun Content() {
        MaterialTheme(colorScheme = scheme) {
            Surface(modifier = Modifier.fillMaxSize(), color = colors.bg) {
                // The theme-mode state goes on as a MutableState, so the content can write to it,
                // not just read it.
                appContent(locked, prefs, activity, vm, themeMode)
            }
        }
    }
}
