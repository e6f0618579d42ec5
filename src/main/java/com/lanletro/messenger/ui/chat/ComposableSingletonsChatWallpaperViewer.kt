/*
 * Holds the fixed texts and close icon for the wallpaper viewer. Each is a top-level composable
 * value created once, so the same instance is passed on every use. The two RowScope values fit
 * Row-scoped slots such as button content, while the rest fit plain slots.
 */
@file:Suppress("ObjectPropertyName", "RemoveRedundantQualifierName")

package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Only this element carries a content description, so screen readers announce the close action.
 */
internal val closeIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White)
}

/**
 * This option and the one below give two choices of scope, each labelled in its own fixed color.
 */
internal val onlyThisChatLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Только для этого чата", color = Color(0xFF25D366))
}

internal val allChatsLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Для всех чатов", color = Color(0xFF7FD4FF))
}

internal val applyThemeTitle: @Composable () -> Unit = {
  Text(text = "Применить тему", color = Color(0xFFEDEFF3), fontWeight = FontWeight.SemiBold)
}

/**
 * Prompt text with a fixed muted color.
 */
internal val applyScopePrompt: @Composable () -> Unit = {
  Text(
                                text = "Куда применить выбранные обои, затемнение и цвет пузырей?",
                                color = Color(0xFFB6BCC6),
                            )
}
