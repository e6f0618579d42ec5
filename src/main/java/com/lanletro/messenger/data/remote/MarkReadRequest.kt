/*
 * Request body for marking messages read; its only field, messageId, defaults to null.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class MarkReadRequest(
    @SerializedName("messageId") val messageId: String? = null,
)
