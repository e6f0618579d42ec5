/*
 * Holds two fixed composable pieces for the chat theme screen: a gallery button's content and an
 * end spacer for a lazy list. Each is a top-level value created once, and its receiver type limits
 * it to a Row slot or a lazy item slot.
 */
@file:Suppress("ObjectPropertyName", "RemoveRedundantQualifierName")

package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Icon, 8dp gap and bold white label sit side by side in the caller's Row.
 */
internal val galleryButtonContent: @Composable RowScope.() -> Unit = {
  Icon(
                    imageVector = Icons.Filled.PhotoLibrary,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "Галерея", color = Color.White, fontWeight = FontWeight.SemiBold)
}

/**
 * The navigation bar padding is applied outside the 40dp height, so the spacer's total height is
 * the bar inset plus 40dp. This lets the last list items scroll clear of the bar.
 */
internal val bottomInsetSpacer: @Composable LazyItemScope.() -> Unit = {
  Spacer(modifier = Modifier.navigationBarsPadding().height(40.dp))
}
