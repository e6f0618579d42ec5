/*
 * One gradient for the outgoing message bubbles: a stored key, a Russian title for the picker and
 * the gradient's colours from start to end.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.ui.graphics.Color

data class BubblePreset(val key: String, val title: String, val colors: List<Color>)
