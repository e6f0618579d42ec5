/*
 * All fields have defaults, so a no-argument constructor exists and Gson keeps ok = true when the
 * reply omits it.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class PatchChatResponse(
    val ok: Boolean = true,
    @SerializedName("is_pinned") val isPinned: Boolean? = null,
    @SerializedName("is_muted") val isMuted: Boolean? = null
)
