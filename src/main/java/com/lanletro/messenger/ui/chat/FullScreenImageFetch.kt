package com.lanletro.messenger.ui.chat

import android.content.Context
import java.io.File

// Загрузка картинки для полноэкранного просмотра; файл или null, если не скачалась.
fun fetchFullScreenImage(ctx: Context, url: String, marker: String, peerKey: String): File? =
    PeerMedia.fetch(ctx, url, marker, peerKey, "image/jpeg")?.file
