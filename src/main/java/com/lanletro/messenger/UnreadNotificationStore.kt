/*
 * Keeps the messages each chat's notification shows, so NotificationHelper can rebuild a chat's
 * MessagingStyle notification and the group summary with every unread message, also after the
 * process was restarted. Each chat is one JSON array, oldest first, in its own SharedPreferences
 * file; a chat is cleared when it is opened or read, or marked read from its notification.
 */
package com.lanletro.messenger

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object UnreadNotificationStore {
    private const val FILE = "unread_notifications"
    /** MessagingStyle keeps at most 25 messages, so older ones are dropped. */
    private const val MAX_PER_CHAT = 25

    data class Entry(
        val senderId: String?,
        val senderName: String?,
        val senderAvatarUrl: String?,
        val text: String,
        val timestamp: Long,
        val messageId: String?,
    )

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Adds a message to the chat; one with the same id (from another path) is replaced. */
    @Synchronized
    fun addUnreadMessage(
        context: Context,
        chatId: String,
        senderId: String?,
        senderName: String,
        avatarUrl: String?,
        text: String,
        timestamp: Long,
        messageId: String?,
    ) {
        val entries = getUnread(context, chatId).filter { messageId == null || it.messageId != messageId } +
            Entry(senderId, senderName, avatarUrl, text, timestamp, messageId)
        val json = JSONArray()
        entries.sortedBy { it.timestamp }.takeLast(MAX_PER_CHAT).forEach { e ->
            json.put(JSONObject()
                .put("senderId", e.senderId).put("senderName", e.senderName)
                .put("avatarUrl", e.senderAvatarUrl).put("text", e.text)
                .put("timestamp", e.timestamp).put("messageId", e.messageId))
        }
        prefs(context).edit().putString(chatId, json.toString()).apply()
    }

    /** The chat's stored messages, oldest first. */
    @Synchronized
    fun getUnread(context: Context, chatId: String): List<Entry> {
        val raw = prefs(context).getString(chatId, null) ?: return emptyList()
        return runCatching {
            val json = JSONArray(raw)
            (0 until json.length()).map { i ->
                val o = json.getJSONObject(i)
                Entry(
                    o.optString("senderId").ifEmpty { null },
                    o.optString("senderName").ifEmpty { null },
                    o.optString("avatarUrl").ifEmpty { null },
                    o.optString("text"),
                    o.optLong("timestamp"),
                    o.optString("messageId").ifEmpty { null },
                )
            }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun clearChat(context: Context, chatId: String) {
        prefs(context).edit().remove(chatId).apply()
    }

    /** Chats that have stored messages. */
    @Synchronized
    fun chatIds(context: Context): Collection<String> = prefs(context).all.keys.toList()
}
