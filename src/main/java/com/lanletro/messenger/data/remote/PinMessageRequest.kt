/*
 * With a null messageId, Gson's default settings serialize the body as {}.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class PinMessageRequest(
    @SerializedName("message_id") val messageId: String?
)

/** The body that pins one message (POST chats/{id}/pin); the server reads message_id. */
typealias PinChatMessageRequest = PinMessageRequest
