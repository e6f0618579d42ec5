/*
 * Nullable summary of a replied-to message; the JSON key sender_name fills senderName.
 */
package com.lanletro.messenger.data.model

import com.google.gson.annotations.SerializedName

data class ReplyPreview(
    val id: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    val text: String? = null,
    val type: String? = null
)
