/*
 * Holds one chat-list entry mapped from snake_case JSON, plus derived getters that turn it into
 * display values. Every getter branches on isSavedChat and type. Saved chats and groups use the
 * chat's own title and avatar. Direct chats read their values from the first peer only.
 */
package com.lanletro.messenger.data.model

import com.google.gson.annotations.SerializedName

/**
 * lastMessageRead is true from the last_message_read flag or a last_message_status of "read" or
 * "seen".
 */
data class Chat(
    val id: String,
    val type: String,           // "direct" | "group" | "saved"
    val title: String? = null,
    @SerializedName("avatar_url")            val avatarUrl: String? = null,
    val description: String? = null,
    @SerializedName("unread_count")          val unreadCount: Int = 0,
    @SerializedName("is_pinned")             val isPinned: Boolean = false,
    @SerializedName("is_muted")              val isMuted: Boolean = false,
    @SerializedName("last_message_id")       val lastMessageId: String? = null,
    @SerializedName("last_message_text")     val lastMessageText: String? = null,
    @SerializedName("last_message_type")     val lastMessageType: String? = null,
    @SerializedName("last_message_at")       val lastMessageAt: String? = null,
    @SerializedName("last_message_sender")   val lastMessageSender: String? = null,
    @SerializedName("last_message_read")     val lastMessageReadFlag: Boolean = false,
    @SerializedName("last_message_status")   val lastMessageStatus: String? = null,
    @SerializedName("is_saved")              val isSaved: Boolean = false,
    @SerializedName("pinned_message_id")     val pinnedMessageId: String? = null,
    @SerializedName("pinned_message_text")   val pinnedMessageText: String? = null,
    @SerializedName("pinned_message_type")   val pinnedMessageType: String? = null,
    @SerializedName("pinned_message_sender") val pinnedMessageSender: String? = null,
    @SerializedName("pinned_message_sender_name") val pinnedMessageSenderName: String? = null,
    val peers: List<ChatPeer> = emptyList()
) {
    // ── Вычисляемые поля ─────────────────────────────────────────────────────
    val lastMessageRead: Boolean get() =
        lastMessageReadFlag || lastMessageStatus == "read" || lastMessageStatus == "seen"
    val isSavedChat: Boolean  get() = isSaved || type == "saved" ||
        (type == "direct" && peers.firstOrNull()?.isSaved == true)
    // The saved check comes first, so a direct chat marked saved through its peer shows its own
    // non-blank title or the fixed label. A blank title is skipped in that branch but not in the
    // group branch.
    fun displayName(myUserId: String?): String = when {
        isSavedChat   -> title?.takeIf { it.isNotBlank() } ?: "Избранное"
        type == "direct" -> peers.firstOrNull()?.fullName ?: "Без имени"
        else          -> title ?: "Чат"
    }
    // Returns null exactly when nothing is pinned. Image, voice and location get fixed labels
    // whatever their text. Other types show the text or a placeholder.
    fun pinnedPreview(): String? = when {
        pinnedMessageId == null -> null
        pinnedMessageType == "image"    -> "📷 Фото"
        pinnedMessageType == "voice"    -> "🎤 Голосовое"
        pinnedMessageType == "location" -> "📍 Геопозиция"
        else -> pinnedMessageText ?: "Закреплённое сообщение"
    }
    // Peer values apply only to direct chats that are not saved. Otherwise the avatar is the
    // chat's own, online is false, and last-seen and phone are null.
    fun peerAvatar(myUserId: String?): String? =
        if (isSavedChat || type != "direct") avatarUrl else peers.firstOrNull()?.avatarUrl
    fun peerOnline(): Boolean =
        !isSavedChat && type == "direct" && peers.firstOrNull()?.isOnline == true
    fun peerLastSeen(): String? =
        if (isSavedChat || type != "direct") null else peers.firstOrNull()?.lastSeenAt
    fun peerPhone(): String? =
        if (isSavedChat || type != "direct") null else peers.firstOrNull()?.phone
}
