/*
 * With a null messageId, Gson's default settings serialize the body as {}.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class PinMessageRequest(
    @SerializedName("message_id") val messageId: String?
)
