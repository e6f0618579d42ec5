/*
 * Request body for deleting a message that names its chat; forEveryone stays false unless the
 * caller sets it.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class DeleteMessageRequest(
    @SerializedName("chatId") val chatId: String,
    @SerializedName("forEveryone") val forEveryone: Boolean = false,
)
