package com.lanletro.messenger.ui.chat

import android.content.Context

// Загрузка картинки сообщения.
internal fun fetchMessageImage(ctx: Context, url: String, marker: String, peerKey: String): PeerMedia.Downloaded? =
    PeerMedia.fetch(ctx, url, marker, peerKey, "image/jpeg")
