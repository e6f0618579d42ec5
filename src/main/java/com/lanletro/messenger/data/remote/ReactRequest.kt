/*
 * Request body pairing a chat ID with the emoji used as the reaction.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class ReactRequest(
    @SerializedName("chatId") val chatId: String,
    @SerializedName("emoji") val emoji: String
)
