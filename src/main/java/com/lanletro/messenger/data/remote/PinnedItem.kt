/*
 * Describes one pinned message read from JSON, and accepts its ID under either of two keys.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class PinnedItem(
    /** Основной ключ `messageId`; запасной — `message_id` */
    @SerializedName("messageId") val messageId: String? = null,
    @SerializedName("message_id") val messageIdAlt: String? = null,
    val text: String? = null,
    val type: String? = null,
    @SerializedName("senderName") val senderName: String? = null,
    @SerializedName("sender_id") val senderId: String? = null,
    @SerializedName("mediaUrl") val mediaUrl: String? = null,
    @SerializedName("messageAt") val messageAt: String? = null
) {
    /**
     * Prefers messageId, then message_id, so an item carrying neither key yields an empty string
     * rather than null.
     */
    val id: String get() = messageId ?: messageIdAlt ?: ""
}
