/*
 * Chat flags for patchChat. Gson drops null fields, so `PatchChatRequest(isMuted = true)`
 * serializes as {"is_muted":true}.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class PatchChatRequest(
    @SerializedName("is_pinned") val isPinned: Boolean? = null,
    @SerializedName("is_muted") val isMuted: Boolean? = null
)
