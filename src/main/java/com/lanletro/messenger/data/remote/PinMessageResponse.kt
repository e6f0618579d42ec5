/*
 * Result of a pin call, with pinned_message_id mapped to a nullable pinnedMessageId.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class PinMessageResponse(
    val ok: Boolean = true,
    @SerializedName("pinned_message_id") val pinnedMessageId: String? = null
)
