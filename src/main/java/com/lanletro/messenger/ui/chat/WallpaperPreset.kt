package com.lanletro.messenger.ui.chat

import androidx.compose.ui.graphics.Color

//  Стили и пресеты обоев

data class WallpaperPreset(
    val key: String,
    val title: String,
    val category: String,
    val style: WpStyle,
    val light: List<Color>,
    val dark: List<Color>,
)
