/*
 * Fixed button labels of the clear-history dialog, as RowScope content for TextButton:
 * clearLabel confirms, cancelLabel cancels.
 */
@file:Suppress("ObjectPropertyName", "ClassName")

package com.lanletro.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MainActivityKt` {
    val clearLabel: @Composable RowScope.() -> Unit = { Text("Очистить") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
