/*
 * Fixed button labels of the clear-history dialog, as RowScope content for TextButton:
 * lambda-1 confirms, lambda-2 cancels.
 */
@file:Suppress("ObjectPropertyName", "ClassName")

package com.lanletro.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MainActivityKt` {
    val `lambda-1`: @Composable RowScope.() -> Unit = { Text("Очистить") }
    val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
