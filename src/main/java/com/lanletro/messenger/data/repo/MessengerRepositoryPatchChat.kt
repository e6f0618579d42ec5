/*
 * Sends a pin or mute change for one chat and logs any failure instead of throwing it.
 */
package com.lanletro.messenger.data.repo

import android.util.Log
import com.lanletro.messenger.data.remote.PatchChatRequest

suspend fun MessengerRepository.patchChat(chatId: String, isPinned: Boolean? = null, isMuted: Boolean? = null) {
        runCatching {
            // When both flags are null no request is sent; a single null flag is passed into the
            // request as null.
            if (isPinned != null || isMuted != null) {
                api.patchChat(authHeader(), chatId, PatchChatRequest(isPinned, isMuted))
            }
        }.onFailure { Log.e("MessengerRepository", "patch chat failed", it) }
    }
