/*
 * Posts a message of any type to a chat over REST and returns the message the server sends back.
 * If the call or reading the response fails, the error is logged and null is returned.
 */
package com.lanletro.messenger.data.repo

import android.util.Log
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.remote.SendMessageRequest

suspend fun MessengerRepository.sendMessageRest(
        chatId: String,
        type: String,
        text: String?,
        mediaUrl: String?,
        mediaMeta: Map<String, Any?>?,
        latitude: Double? = null,
        longitude: Double? = null,
        replyTo: String? = null,
        forwardedFromName: String? = null,
        isEncrypted: Boolean = false,
    ): Message? = runCatching {
        // Arguments are passed to SendMessageRequest by position, so this order must match its
        // constructor. The location, reply, forward and encryption fields default to null or
        // false.
        api.sendMessage(
            authHeader(),
            chatId,
            SendMessageRequest(
                type,
                text,
                mediaUrl,
                mediaMeta,
                latitude,
                longitude,
                replyTo,
                forwardedFromName,
                isEncrypted,
            ),
        ).message
    }.getOrElse { Log.e("MessengerRepository", "send message REST failed", it); null }
