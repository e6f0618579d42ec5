/*
 * Reports a created chat's id, read from chat_id, and whether it is new.
 */
package com.lanletro.messenger.data.model

import com.google.gson.annotations.SerializedName

data class CreateChatResponse(
    @SerializedName("chat_id") val chatId: String,
    val created: Boolean = true,
)
