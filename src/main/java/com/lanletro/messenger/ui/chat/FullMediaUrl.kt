/*
 * Turns a media path from the server (media_url, avatar_url, sender_avatar) into an absolute URL:
 * a relative path resolves against the API host, an absolute URL stays, null or blank gives null.
 */
package com.lanletro.messenger.ui.chat

import com.lanletro.messenger.data.remote.MessengerApi

fun fullMediaUrl(url: String?): String? {
    val u = url?.trim()?.takeIf { it.isNotBlank() } ?: return null
    if (Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(u)) return u
    return MessengerApi.BASE_URL.trimEnd('/') + "/" + u.trimStart('/')
}
