/*
 * Holds one chat message parsed from JSON, with snake_case keys mapped onto the properties by
 * SerializedName. Computed properties derive read, type and edit state from the raw strings. The
 * label methods pass the stored timestamp strings to TimeUtils.timeHm for display.
 */
package com.lanletro.messenger.data.model

import com.google.gson.annotations.SerializedName
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.util.TimeUtils

/**
 * The is* properties compare type against "voice", "image", "location" and "system", so the
 * default "text" leaves them all false. isRead accepts any of three JSON key names.
 */
data class Message(
    val id: String,
    @SerializedName("chat_id") val chatId: String,
    @SerializedName("sender_id") val senderId: String,
    val type: String = "text",
    val text: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_meta") val mediaMeta: Any? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("reply_to") val replyTo: String? = null,
    val status: String = "sent",
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("sender_avatar") val senderAvatar: String? = null,
    @SerializedName("reply_text") val replyText: String? = null,
    @SerializedName("reply_type") val replyType: String? = null,
    @SerializedName("reply_sender") val replySender: String? = null,
    val reactions: Map<String, List<String>>? = null,
    val deleted: Boolean = false,
    @SerializedName("is_deleted_for_all") val isDeletedForAll: Boolean = false,
    @SerializedName("forwarded_from_name") val forwardedFromName: String? = null,
    @SerializedName("is_encrypted") val isEncrypted: Boolean = false,
    @SerializedName("edited_at") val editedAt: String? = null,
    @SerializedName(value = "isRead", alternate = ["is_read", "read"]) val isRead: Boolean = false,
    val clientTempId: String? = null,
) {
    /**
     * Read if either the flag is set or status is "read" or "seen". For example, isRead=false with
     * status "seen" gives true.
     */
    val isMessageRead: Boolean
        get() = isRead || status == "read" || status == "seen"

    val isVoice: Boolean get() = type == "voice"
    val isImage: Boolean get() = type == "image"
    val isLocation: Boolean get() = type == "location"
    val isSystem: Boolean get() = type == "system"
    val isEdited: Boolean get() = !editedAt.isNullOrBlank()

    // Encrypted text counts as E2EE unless it carries the "encm:v1:" prefix; "enc:v1:" text always does.
    val isE2eeText: Boolean
        get() = (isEncrypted && !text.orEmpty().startsWith(E2EECryptoManager.MEDIA_PREFIX)) || text.orEmpty().startsWith(E2EECryptoManager.PREFIX)

    /**
     * Sums the user lists across all reaction keys, so {"a":[u1,u2],"b":[u3]} gives 3, and a null
     * map gives 0.
     */
    fun reactionCount(): Int = reactions?.values?.sumOf { it.size } ?: 0

    fun timeLabel(): String = TimeUtils.timeHm(createdAt)
    fun editedTimeLabel(): String = TimeUtils.timeHm(editedAt)
}
