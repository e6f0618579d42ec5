/*
 * Request body for editing a message that carries the chat id and the new text; isEncrypted stays
 * false unless the caller sets it.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class EditMessageRequest(
    @SerializedName("chatId") val chatId: String,
    @SerializedName("text") val text: String,
    @SerializedName("isEncrypted") val isEncrypted: Boolean = false,
)
