/*
 * Turns chat messages into Android notifications, one per chat plus a group summary, and keeps the
 * matching conversation shortcuts up to date. Messages arrive three ways: handleIncoming for one
 * message, handlePolledChats for a polled chat list, and showPushNotification for a ready-made
 * push payload. Every path ends in addAndShow, which stores the message in
 * UnreadNotificationStore, rebuilds that chat's MessagingStyle notification from the stored list,
 * then rebuilds or cancels the summary. Encrypted text is decrypted with the sender's public key,
 * taken from Prefs or fetched from the repository, and a placeholder is shown when that fails.
 * Avatars are downloaded or drawn as initials, then shared with both the notifications and the
 * shortcuts through one LRU cache.
 */
package com.lanletro.messenger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.collection.LruCache
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.remote.SharedHttpClient
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.ui.MainActivity
import com.lanletro.messenger.ui.chat.fullMediaUrl
import com.lanletro.messenger.util.Prefs

import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Request

object NotificationHelper {
    private const val TAG = "NotificationHelper"
    /**
     * Body shown instead of encrypted text that could not be decrypted, so ciphertext never
     * reaches the notification.
     */
    private val LOCKED = "\uD83D\uDD12 Новое сообщение"
    /**
     * Actions sent to NotificationActionReceiver by the reply and mark-read buttons built in
     * pushChatNotification.
     */
    const val ACTION_REPLY = "com.lanletro.messenger.ACTION_REPLY"
    const val ACTION_MARK_READ = "com.lanletro.messenger.ACTION_MARK_READ"
    /**
     * Key under which RemoteInput returns the typed reply text in the broadcast intent.
     */
    const val KEY_TEXT_REPLY = "key_text_reply"
    /**
     * Extras on the content, reply and mark-read intents; the reply extras describe the newest
     * stored message so the reply can quote it.
     */
    const val EXTRA_CHAT_ID = "extra_chat_id"
    const val EXTRA_REPLY_TO_TEXT = "reply_to_text"
    const val EXTRA_REPLY_TO_SENDER = "reply_to_sender_name"
    const val EXTRA_REPLY_TO_ID = "reply_to_message_id"
    /**
     * Group key shared by every per-chat notification and the summary, so the system bundles them
     * under SUMMARY_NOTIFICATION_ID.
     */
    const val GROUP_CHATS = "plus_messenger_chats"
    /**
     * Fixed ids for notifications that are not per chat; chat notifications use
     * notificationId(chatId) instead.
     */
    const val SUMMARY_NOTIFICATION_ID = 70002
    const val CALL_NOTIFICATION_ID = 70010
    const val SERVICE_NOTIFICATION_ID = 70001
    /**
     * Channel ids; an app cannot change a created channel's importance or sound, so new settings
     * need a new id, and the old ids are deleted in ensureChannels.
     */
    const val CHANNEL_SERVICE = "plus_messenger_service_min"
    // High-importance channel so messages appear as heads-up notifications.
    const val CHANNEL_MESSAGES = "plus_messenger_messages_wa_v4"
    const val CHANNEL_CALLS = "plus_messenger_calls_v2"
    const val CHANNEL_CALL_SERVICE = "plus_messenger_call_service_low"

    /**
     * Holds at most 20 bitmaps. It mixes 128px circles keyed "url|name" with 192px adaptive icons
     * keyed "adaptive|url|name", so both kinds compete for the same slots.
     */
    private val avatarCache = LruCache<String, Bitmap>(20)
    /**
     * Chat-list signature that registerConversationShortcuts last pushed; null until the first
     * call, so that call always pushes.
     */
    private var lastShortcutSignature: String? = null
    /**
     * Guards the read-compare-write of lastShortcutSignature between concurrent callers.
     */
    private val shortcutSignatureLock = Any()

    /**
     * Same chat always maps to the same id, so posting again replaces the chat's notification
     * instead of adding one; the id also serves as the PendingIntent request code.
     */
    fun notificationId(chatId: String): Int = chatId.hashCode()

    /**
     * Creates or updates the four channels, then deletes the legacy ids. Calling it again is
     * harmless because creating an existing channel does not reset the user's choices, which is
     * why pushChatNotification runs it before every post.
     */
    fun ensureChannels(context: Context) {
        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val msgSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Marks the channel sound as instant-message communication, not a generic notification
            // sound.
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // IMPORTANCE_HIGH: heads-up banner with sound and vibration.
            val messages = NotificationChannel(
                CHANNEL_MESSAGES,
                context.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.channel_messages_desc)
                enableVibration(true)
                // Short double vibration for messages
                vibrationPattern = longArrayOf(0, 300, 180, 300)
                enableLights(true)
                lightColor = Color.parseColor("#2B68FF")
                setShowBadge(true)
                setSound(msgSound, audioAttrs)
            }
            mgr.createNotificationChannel(messages)

            val service = NotificationChannel(
                CHANNEL_SERVICE,
                context.getString(R.string.channel_service),
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = context.getString(R.string.channel_service_desc)
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            mgr.createNotificationChannel(service)

            // Incoming calls: silent channel with a long vibration that may bypass Do Not Disturb
            val calls = NotificationChannel(
                CHANNEL_CALLS,
                "Звонки",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Входящие голосовые и видеозвонки"
                enableVibration(true)
                // Starts at once, then gives three 700 ms pulses separated by 500 ms pauses, about
                // 3.1 s in total (3×700 + 2×500).
                vibrationPattern = longArrayOf(0, 700, 500, 700, 500, 700)
                enableLights(true)
                lightColor = Color.parseColor("#2B68FF")
                setShowBadge(true)
                // The channel has no sound of its own; only the vibration and lights alert.
                setSound(null, null)
                setBypassDnd(true)
            }
            mgr.createNotificationChannel(calls)

            // Ongoing-call channel: low importance, no sound or vibration.
            val callService = NotificationChannel(
                CHANNEL_CALL_SERVICE,
                "Активный звонок",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Идущий разговор"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            mgr.createNotificationChannel(callService)
        } catch (t: Throwable) {
            Log.w(TAG, "ensureChannels failed", t)
            return
        }

        // Remove obsolete channels; each deletion is best-effort.
        listOf("plus_messenger_sync_v2", "plus_messenger_calls_v1",
               "messenger_messages", "messenger_service",
               "plus_messenger_messages_v2", "plus_messenger_chat_v2",
               "plus_messenger_messages_v3").forEach { legacy ->
            try {
                // Looks the service up again for each id, and a null service skips the deletion
                // through the safe calls.
                context.getSystemService(Context.NOTIFICATION_SERVICE)
                    ?.let { it as NotificationManager }
                    ?.deleteNotificationChannel(legacy)
            } catch (t: Throwable) {
                // ignore — channel either doesn't exist or the call was refused
            }
        }
    }

    // --- Single incoming message ---
    fun handleIncoming(context: Context, message: Message, activeChatId: String?) {
        val prefs = Prefs(context)
        if (!prefs.notificationsEnabled) return
        if (message.senderId == prefs.userId) return
        if (message.chatId == activeChatId) return
        val app = context.applicationContext
        val senderName = message.senderName?.ifBlank { null } ?: "Lanletro"
        val avatar = message.senderAvatar
        // A missing type counts as text.
        val isText = message.type == null || message.type == "text"

        if (!isText) {
            val body = messageBody(message.type, message.text)
            addAndShow(
                app, message.chatId, senderName, avatar,
                body, message.senderId, message.id,
                parseIso(message.createdAt).let { if (it > 0) it else System.currentTimeMillis() }
            )
            return
        }

        // Non-null only for text with the enc:v1: prefix; every other text goes to the plain
        // branch.
        val raw = if (isEncrypted(message.text)) message.text else null
        if (raw == null) {
            val body = message.text?.ifBlank { null } ?: "Новое сообщение"
            addAndShow(
                app, message.chatId, senderName, avatar,
                body, message.senderId, message.id,
                parseIso(message.createdAt).let { if (it > 0) it else System.currentTimeMillis() }
            )
            return
        }

        // Decryption may fetch a key over the network, so it runs in its own IO coroutine. This
        // method returns before the notification is posted, and addAndShow then runs on an IO
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            val decrypted = decryptForDisplay(app, message.senderId, raw)
            val body = decrypted?.ifBlank { null } ?: LOCKED
            addAndShow(
                app, message.chatId, senderName, avatar,
                body, message.senderId, message.id,
                parseIso(message.createdAt).let { if (it > 0) it else System.currentTimeMillis() }
            )
        }
    }

    // --- Polling-path entry point ---
    //
    // For every unmuted chat (other than the open one) with unread messages
    // whose last message is newer than `Prefs.lastNotifiedAt`, adds its unread
    // messages to the chat notification, decrypting `enc:v1:` text with a
    // cached or freshly fetched peer key. The newest timestamp seen is stored
    // back so the same messages are not notified twice.
    suspend fun handlePolledChats(context: Context, chats: List<Chat>, activeChatId: String?) {
        val prefs = Prefs(context)
        if (!prefs.notificationsEnabled) return
        // Watermark from the previous run; only chats whose last message is newer than it are
        // notified.
        val lastNotifiedAt = prefs.lastNotifiedAt
        var newestSeen = lastNotifiedAt
        val app = context.applicationContext
        val myUserId = prefs.userId

        // Example: watermark 1000, chat A last at 1500, chat B at 1200. Both are notified, and
        // 1500 is stored after the loop. A chat with a missing lastMessageAt parses to 0 and is
        // skipped.
        chats.forEach chatLoop@{ chat ->
            if (chat.id == activeChatId) return@chatLoop
            if (chat.unreadCount <= 0) return@chatLoop
            if (chat.isMuted) return@chatLoop
            val lastMsgAt = parseIso(chat.lastMessageAt)
            if (lastMsgAt <= lastNotifiedAt) return@chatLoop  // already notified
            val peer = chat.displayName(myUserId)
            // Prefers the other participant's avatar and falls back to the chat's own avatar.
            val peerAvatar = chat.peerAvatar(myUserId) ?: chat.avatarUrl

            // With several unread messages, fetch them so each one can be shown.
            // Falls back to the chat summary when only one is unread or the fetch fails.
            val unreadMessages = if (chat.unreadCount > 1) {
                // Any failure of the fetch becomes an empty list, which sends the chat to the
                // summary branch below.
                runCatching {
                    MessengerRepository(app).getMessages(chat.id, silent = true)
                }.getOrDefault(emptyList())
            } else emptyList()

            // Drops own and deleted messages, then sorts oldest first so they are stored in order;
            // a timestamp that cannot be parsed counts as 0 and sorts first.
            val candidates = unreadMessages
                .filter { it.senderId != myUserId && !it.deleted && !it.isDeletedForAll }
                .sortedBy { parseIso(it.createdAt) }

            // Needs at least two usable fetched messages; a single survivor also uses the summary
            // branch.
            if (candidates.size > 1) {
                // Add each unread message to the chat's notification.
                candidates.takeLast(chat.unreadCount).forEach { msg ->
                    val senderName = msg.senderName?.ifBlank { null } ?: peer
                    val senderAvatar = msg.senderAvatar ?: peerAvatar
                    val body = bodyFor(app, msg)
                    val ts = parseIso(msg.createdAt).let { if (it > 0) it else System.currentTimeMillis() }
                    addAndShow(
                        app, chat.id, senderName, senderAvatar,
                        body, msg.senderId, msg.id, ts
                    )
                }
            } else {
                // Fall back to the summary lastMessage* — single-message
                // chat or fetch failed.
                val lastMsgType = chat.lastMessageType
                val lastText = chat.lastMessageText
                val senderId = chat.lastMessageSender
                val msgId = chat.lastMessageId
                val ts = if (lastMsgAt > 0L) lastMsgAt else System.currentTimeMillis()
                // Same choice as handleIncoming: text or missing type is shown directly or
                // decrypted, and other types get a fixed label.
                when {
                    lastMsgType == null || lastMsgType == "text" -> {
                        if (!isEncrypted(lastText)) {
                            val body = lastText?.ifBlank { null } ?: "Новое сообщение"
                            addAndShow(app, chat.id, peer, peerAvatar, body, senderId, msgId, ts)
                        } else {
                            val decrypted = decryptForDisplay(app, senderId, lastText)
                            val body = decrypted?.ifBlank { null } ?: LOCKED
                            addAndShow(app, chat.id, peer, peerAvatar, body, senderId, msgId, ts)
                        }
                    }
                    else -> {
                        val body = messageBody(lastMsgType, lastText)
                        addAndShow(app, chat.id, peer, peerAvatar, body, senderId, msgId, ts)
                    }
                }
            }
            // Advances even when the summary fallback was used, so the chat is not notified again
            // for the same last message.
            if (lastMsgAt > newestSeen) newestSeen = lastMsgAt
        }
        // Written only after the whole loop and only when it moved forward, so an empty or fully
        // skipped list leaves Prefs unchanged.
        if (newestSeen > lastNotifiedAt) {
            prefs.lastNotifiedAt = newestSeen
        }
    }

    /** Notification text for a fetched [Message], decrypting it when needed. */
    private suspend fun bodyFor(context: Context, m: Message): String = when {
        // The type is checked first, so an attachment is always labelled by type even if its text
        // has the encrypted prefix.
        m.type != null && m.type != "text" -> messageBody(m.type, m.text)
        !isEncrypted(m.text) -> m.text?.ifBlank { null } ?: "Новое сообщение"
        else -> decryptForDisplay(context, m.senderId, m.text)?.ifBlank { null } ?: LOCKED
    }

    // --- Internal ---
    private fun addAndShow(
        context: Context,
        chatId: String,
        senderName: String,
        avatarUrl: String?,
        body: String,
        senderId: String?,
        messageId: String?,
        timestamp: Long
    ) {
        // The store must be updated first: pushChatNotification rebuilds the notification from the
        // stored list, and refreshSummary counts stored chats.
        UnreadNotificationStore.addUnreadMessage(
            context, chatId, senderId, senderName, avatarUrl, body, timestamp, messageId
        )
        pushChatNotification(context, chatId)
        refreshSummary(context)
    }

    /**
     * May be called from any thread. The work runs on an IO coroutine (an `enc:v1:` body is
     * decrypted as on the socket path, and avatars are downloaded), so the method returns at once,
     * and failures are only logged, never thrown to the caller.
     */
    fun showPushNotification(
        context: Context,
        chatId: String,
        senderName: String?,
        avatarUrl: String?,
        body: String,
        senderId: String?,
        messageId: String?,
        timestamp: Long
    ) {
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Blank sender name or body get the same placeholders as the other entry points.
                val name = senderName?.ifBlank { null } ?: "Lanletro"
                val text = if (isEncrypted(body)) decryptForDisplay(app, senderId, body) ?: LOCKED else body
                val content = text.ifBlank { null } ?: "Новое сообщение"
                addAndShow(app, chatId, name, avatarUrl, content, senderId, messageId, timestamp)
            } catch (t: Throwable) {
                Log.w(TAG, "showPushNotification failed", t)
            }
        }
    }

    /**
     * Removes the chat's stored messages and its notification, then recomputes the summary, which
     * is cancelled when one chat or none is left.
     */
    fun clearChatNotifications(context: Context, chatId: String) {
        try {
            UnreadNotificationStore.clearChat(context, chatId)
            NotificationManagerCompat.from(context).cancel(notificationId(chatId))
            refreshSummary(context)
        } catch (t: Throwable) {
            Log.w(TAG, "clearChatNotifications failed", t)
        }
    }

    /**
     * Only the prefix is checked; null is never encrypted.
     */
    private fun isEncrypted(s: String?): Boolean = s != null && s.startsWith(E2EECryptoManager.PREFIX)

    // Returns the plaintext of an `enc:v1:` message, or null when it cannot be
    // decrypted. The sender's public key comes from the cache or the server.
    private suspend fun decryptForDisplay(
        context: Context,
        senderId: String?,
        ciphertext: String?
    ): String? {
        if (ciphertext == null) return null
        // Text without the prefix is returned unchanged, so callers may pass any text.
        if (!isEncrypted(ciphertext)) return ciphertext

        val prefs = Prefs(context)
        // The cached key is tried first; the repository is asked only when the cache has no
        // non-blank key, and a fetched non-blank key is cached for later messages.
        var peerPub = prefs.cachedPeerKey(senderId ?: "")
        if (peerPub.isNullOrBlank()) {
            // Best-effort fetch; failures are ignored.
            peerPub = runCatching { MessengerRepository(context).fetchUserKey(senderId ?: "") }.getOrNull()
            if (!peerPub.isNullOrBlank()) {
                prefs.cachePeerKey(senderId ?: "", peerPub)
            }
        }
        if (peerPub.isNullOrBlank()) return null
        // A failed decryption yields no plaintext.
        val plaintext = runCatching { AppContainer.crypto.decryptMessage(ciphertext, peerPub) }.getOrNull()
        // The decryptor can return a fixed failure marker or text that is still encrypted; both
        // count as failure, so callers show LOCKED instead.
        if (plaintext.isNullOrBlank() || plaintext == E2EECryptoManager.UNDECRYPTABLE || plaintext.startsWith(E2EECryptoManager.PREFIX)) {
            return null
        }
        return plaintext
    }

    /**
     * Attachment types get fixed labels; "text", null and unknown types fall through to the text
     * or the generic placeholder, without decryption.
     */
    private fun messageBody(type: String?, text: String?): String {
        return when (type) {
            "image" -> "📷 Фото"
            "file" -> "📎 Файл"
            "voice" -> "🎤 Голосовое сообщение"
            "location" -> "📍 Геопозиция"
            else -> text?.ifBlank { null } ?: "Новое сообщение"
        }
    }

    // --- Shortcut-backed conversation notification ---
    // Uses [Person] for MessagingStyle and attaches a [LocusIdCompat] + shortcut
    // id so the system treats the notification as a conversation, showing the
    // chat's unread message history.
    private fun pushChatNotification(context: Context, chatId: String) {
        // From API 33 on, nothing is posted without the runtime permission, but the unread entry
        // that addAndShow already stored is kept.
        if (!canPostNotifications(context)) {
            Log.d(TAG, "notifications not permitted")
            return
        }
        ensureChannels(context)
        try {
            val unread = UnreadNotificationStore.getUnread(context, chatId)
            // Nothing stored for this chat means nothing to show; an existing notification is left
            // as it is.
            if (unread.isEmpty()) return
            val prefs = Prefs(context)
            val myName = prefs.fullName?.ifBlank { null } ?: "Вы"
            // Title, large icon and reply target come from the last entry in the stored list.
            val last = unread.last()
            val peerName = last.senderName?.ifBlank { null } ?: "Lanletro"
            // The 128px circle serves as the large icon, while the 192px adaptive version below
            // serves the Person and the shortcut.
            val largeBitmap = avatarBitmap(context, peerName, last.senderAvatarUrl)

            val me = Person.Builder().setName(myName).setKey("me").build()
            // Adaptive icons for Person/shortcut.
            val peerIconBitmap = adaptiveBitmap(context, peerName, last.senderAvatarUrl)
            val peerIcon = IconCompat.createWithAdaptiveBitmap(peerIconBitmap)
            val peer = Person.Builder()
                .setName(peerName)
                .setKey("user_${last.senderId ?: chatId}")
                .setIcon(peerIcon)
                .build()

            val contentIntent = contentIntentFor(context, chatId)
            // Extras do not make intents distinct for PendingIntent matching, so the per-chat
            // request code keeps chats apart, and FLAG_UPDATE_CURRENT refreshes the extras of this
            // chat's existing intent.
            val pi = PendingIntent.getActivity(
                context, notificationId(chatId), contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Must match the id built in buildConversationShortcut, or the notification is not
            // linked to the shortcut.
            val shortcutId = "chat_$chatId"

            // Push (or refresh) the dynamic shortcut so the notification can be
            // shown as a conversation. Shortcut pushes are rate-limited, and a
            // failure here must not stop the notification itself.
            try {
                ShortcutManagerCompat.pushDynamicShortcut(
                    context,
                    buildConversationShortcut(
                        context, chatId, peerName, peerIconBitmap, peer, contentIntent,
                    )
                )
                // Rate limiting is only logged; the notification is still posted without a fresh
                // shortcut.
                if (ShortcutManagerCompat.isRateLimitingActive(context)) {
                    Log.w(
                        TAG,
                        "pushDynamicShortcut rate-limited for $chatId; will retry on foreground",
                    )
                }
            } catch (t: Throwable) {
                Log.w(TAG, "pushDynamicShortcut failed", t)
            }

            // Inline reply
            val replyIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                action = ACTION_REPLY
                putExtra(EXTRA_CHAT_ID, chatId)
                putExtra(EXTRA_REPLY_TO_ID, last.messageId)
                putExtra(EXTRA_REPLY_TO_TEXT, last.text)
                putExtra(EXTRA_REPLY_TO_SENDER, peerName)
            }
            // Must be mutable so the system can add the RemoteInput result to the intent.
            val replyPi = PendingIntent.getBroadcast(
                context, notificationId(chatId), replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            val remoteInput = RemoteInput.Builder(KEY_TEXT_REPLY)
                .setLabel("Ответить")
                .build()
            val replyAction = NotificationCompat.Action.Builder(
                R.drawable.ic_stat_messenger, "Ответить", replyPi
            )
                .addRemoteInput(remoteInput)
                .build()

            // Mark-as-read action
            val markReadIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                action = ACTION_MARK_READ
                putExtra(EXTRA_CHAT_ID, chatId)
            }
            // Request code +1 keeps this broadcast's PendingIntent apart from the reply broadcast
            // for the same chat.
            val markReadPi = PendingIntent.getBroadcast(
                context, notificationId(chatId) + 1, markReadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val markReadAction = NotificationCompat.Action.Builder(
                R.drawable.ic_stat_messenger, "Прочитано", markReadPi
            ).build()

            val msgSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // Lists every stored unread message of the chat; messages from the current user are
            // shown as me, others as their own Person.
            // run, not apply: MessagingStyle has a member apply(builder) that a lambda would reach.
            val style = NotificationCompat.MessagingStyle(me)
            style.run {
                isGroupConversation = false
                unread.forEach { m ->
                    val name = m.senderName?.ifBlank { null } ?: peerName
                    // Needs a non-null sender id equal to the stored user id; an unknown sender is
                    // never treated as mine.
                    val isMine = m.senderId != null && m.senderId == prefs.userId
                    val iconBmp = adaptiveBitmap(context, name, m.senderAvatarUrl)
                    val senderPerson = Person.Builder()
                        .setName(name)
                        .setKey("user_${m.senderId ?: chatId}")
                        .setIcon(IconCompat.createWithAdaptiveBitmap(iconBmp))
                        .build()
                    addMessage(m.text, m.timestamp, if (isMine) me else senderPerson)
                }
            }

            // Shortcut id and locus id make this a conversation notification. GROUP_ALERT_ALL lets
            // this child alert inside the group, and setOnlyAlertOnce(false) makes every rebuild
            // alert again.
            val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(style)
                .setContentTitle(peerName)
                .setContentText(last.text)
                .addAction(replyAction)
                .addAction(markReadAction)
                .setShortcutId(shortcutId)
                .setLocusId(LocusIdCompat(shortcutId))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setGroup(GROUP_CHATS)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setSound(msgSound)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setLargeIcon(largeBitmap)
                .setOnlyAlertOnce(false)
                .setWhen(last.timestamp)
                .setShowWhen(true)
                .build()

            // Same id as earlier posts for this chat, so the notification is replaced, not
            // duplicated.
            NotificationManagerCompat.from(context).notify(notificationId(chatId), notification)
        } catch (t: Throwable) {
            Log.w(TAG, "notify failed", t)
        }
    }

    // Intent that opens the conversation when the notification or shortcut is tapped.
    private fun contentIntentFor(context: Context, chatId: String): Intent =
        Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
            // one; NEW_TASK is needed because the intent starts from a notification or shortcut,
            // not an activity.
            action = "com.lanletro.messenger.OPEN_CHAT"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_CHAT_ID, chatId)
        }

    // Long-lived conversation shortcut linked to the peer's Person.
    private fun buildConversationShortcut(
        context: Context,
        chatId: String,
        title: String,
        icon: Bitmap,
        person: Person,
        contentIntent: Intent,
    ): ShortcutInfoCompat {
        // Long-lived, in the conversation category and tied to the peer Person, which is what lets
        // notifications with this shortcut id be shown as conversations.
        return ShortcutInfoCompat.Builder(context, "chat_$chatId")
            .setShortLabel(title)
            .setLongLabel(title)
            .setIcon(IconCompat.createWithAdaptiveBitmap(icon))
            .setPerson(person)
            .setLongLived(true)
            .setCategories(setOf(android.content.pm.ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION))
            .setIntent(contentIntent)
            .build()
    }

    // Register a conversation shortcut for every chat so the MessagingStyle
    // notifications can attach to them. Shortcut pushes are rate-limited, so
    // they are only re-pushed when the signature of (chat id + avatar url)
    // changed since the last call. Avatars are loaded on Dispatchers.IO.
    fun registerConversationShortcuts(context: Context, chats: List<Chat>) {
        if (chats.isEmpty()) return
        val app = context.applicationContext
        val myId = Prefs(app).userId
        // Example: chat a with avatar x and chat b with none gives "a:x|b:"; the same chats in
        // another order also count as a change.
        val signature = chats.joinToString("|") { c ->
            "${c.id}:${c.peerAvatar(myId) ?: c.avatarUrl.orEmpty()}"
        }
        // The signature is recorded before the pushes run, so a given list is tried once even if
        // some pushes fail.
        synchronized(shortcutSignatureLock) {
            if (signature == lastShortcutSignature) return
            lastShortcutSignature = signature
        }
        // Bitmap downloads block, so the whole push loop runs on an IO coroutine that is not tied
        // to any lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ensureChannels(app)
                for (chat in chats) {
                    // Each chat is wrapped separately, so one failing avatar or push does not stop
                    // the rest.
                    runCatching {
                        val title = chat.displayName(myId)
                        val avatarUrl = chat.peerAvatar(myId) ?: chat.avatarUrl
                        // The Person key uses the first peer's id, or the chat id when there are
                        // no peers.
                        val peerId = chat.peers.firstOrNull()?.id ?: chat.id
                        val icon = adaptiveBitmap(app, title, avatarUrl)
                        val person = Person.Builder()
                            .setName(title)
                            .setKey("user_$peerId")
                            .setIcon(IconCompat.createWithAdaptiveBitmap(icon))
                            .build()
                        val contentIntent = contentIntentFor(app, chat.id)
                        val shortcut = buildConversationShortcut(
                            app, chat.id, title, icon, person, contentIntent,
                        )
                        ShortcutManagerCompat.pushDynamicShortcut(app, shortcut)
                    }.onFailure { t ->
                        Log.w(TAG, "registerConversationShortcuts failed for ${chat.id}", t)
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "registerConversationShortcuts failed", t)
            }
        }
    }

    /**
     * Recomputes the group summary from the store: with one chat or none it is cancelled, because
     * a lone chat notification needs no bundle. Otherwise it lists every stored message of every
     * chat.
     */
    private fun refreshSummary(context: Context) {
        try {
            val chatIds = UnreadNotificationStore.chatIds(context)
            val nm = NotificationManagerCompat.from(context)
            if (chatIds.size <= 1) {
                nm.cancel(SUMMARY_NOTIFICATION_ID)
                return
            }
            val prefs = Prefs(context)
            val me = Person.Builder().setName(prefs.fullName?.ifBlank { null } ?: "Вы").setKey("me").build()
            val style = NotificationCompat.MessagingStyle(me)
            var totalMessages = 0
            var lastTs = 0L
            chatIds.forEach { cid ->
                UnreadNotificationStore.getUnread(context, cid).forEach { m ->
                    val name = m.senderName?.ifBlank { null } ?: "Lanletro"
                    val senderPerson = Person.Builder()
                        .setName(name)
                        .setKey("user_${m.senderId ?: cid}")
                        .setIcon(IconCompat.createWithBitmap(avatarBitmap(context, name, m.senderAvatarUrl)))
                        .build()
                    style.addMessage(m.text, m.timestamp, senderPerson)
                    totalMessages++
                    if (m.timestamp > lastTs) lastTs = m.timestamp
                }
            }
            // Carries no chat id, so tapping the summary opens the app's main screen, not a chat.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            }
            val pi = PendingIntent.getActivity(
                context, SUMMARY_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val summary = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_messenger)
                .setStyle(style)
                .setContentTitle("Lanletro")
                .setContentText("$totalMessages ${plural(totalMessages)} в ${chatIds.size} чатах")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setGroup(GROUP_CHATS)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setOnlyAlertOnce(false)
                .setWhen(if (lastTs > 0) lastTs else System.currentTimeMillis())
                .setShowWhen(true)
                .build()
            nm.notify(SUMMARY_NOTIFICATION_ID, summary)
        } catch (t: Throwable) {
            Log.w(TAG, "refreshSummary failed", t)
        }
    }

    /**
     * Russian plural form for n: 1 and 21 take the first form, 2–4 and 22 the second, while 11,
     * 12–14, 5 and 0 take the third.
     */
    private fun plural(n: Int): String {
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            mod10 == 1 && mod100 != 11 -> "новое сообщение"
            mod10 in 2..4 && (mod100 !in 12..14) -> "новых сообщения"
            else -> "новых сообщений"
        }
    }

    /**
     * Download the sender's avatar into a circular Bitmap within a short
     * budget. Falls back to the local initials blob when the URL is missing
     * or the fetch fails, so the notification never ships without an icon.
     */
    private fun avatarBitmap(context: Context, name: String, url: String?): Bitmap {
        // The name is part of the key because the initials fallback depends on it.
        val cacheKey = "${url.orEmpty()}|$name"
        avatarCache.get(cacheKey)?.let { return it }
        val full = fullMediaUrl(url)
        if (!full.isNullOrBlank()) {
            try {
                val client = SharedHttpClient.instance
                val req = Request.Builder().url(full).build()
                // Copies the shared client with 2 s connect and read timeouts, so a slow avatar
                // delays the notification by only a few seconds; the call blocks the caller's
                // thread.
                client.newBuilder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS)
                    .build()
                    .newCall(req)
                    .execute().use { resp ->
                        if (resp.isSuccessful) {
                            // An unsuccessful response, a missing body or bytes that cannot be
                            // decoded all fall through to the initials.
                            val bytes = resp.body?.bytes()
                            if (bytes != null) {
                                val bmp = decodeScaledDown(bytes, 128)
                                if (bmp != null) {
                                    val circ = circular(bmp, 128)
                                    avatarCache.put(cacheKey, circ)
                                    return circ
                                }
                            }
                        }
                    }
            } catch (_: Throwable) { /* ignore — fall through */ }
        }
        // The fallback is cached too, so a failing URL is not tried again until this entry is
        // evicted.
        val fallback = initialsBitmap(name, 128)
        avatarCache.put(cacheKey, fallback)
        return fallback
    }

    /**
     * Adaptive-icon bitmap — 192x192 with the avatar scaled to 72% of the
     * canvas so the launcher mask doesn't crop it. Used for the shortcut and
     * Person icons.
     */
    private fun adaptiveBitmap(context: Context, name: String, url: String?): Bitmap {
        // Separate key prefix keeps the 192px adaptive bitmap apart from the 128px circle for the
        // same URL and name.
        val cacheKey = "adaptive|${url.orEmpty()}|$name"
        avatarCache.get(cacheKey)?.let { return it }
        // Start from the circular 128 bitmap then re-draw it scaled inside a 192x192 canvas.
        val small = avatarBitmap(context, name, url)
        val canvasSize = 192
        val out = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        // 192 × 0.72 = 138.24, truncated to 138; the offset below is (192 − 138) / 2 = 27 on each
        // side.
        val target = (canvasSize * 0.72f).toInt().coerceAtLeast(1)
        val src = Bitmap.createScaledBitmap(small, target, target, true)
        val offset = (canvasSize - target) / 2f
        c.drawBitmap(src, offset, offset, Paint(Paint.ANTI_ALIAS_FLAG))
        avatarCache.put(cacheKey, out)
        return out
    }

    // Decode with a power-of-two sample size so the longest side ends up at
    // most about twice maxPx.
    private fun decodeScaledDown(bytes: ByteArray, maxPx: Int): Bitmap? = try {
        // The first pass only reads the dimensions; no pixels are allocated.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        val longest = maxOf(opts.outWidth, opts.outHeight)
        var sample = 1
        // Example: longest side 1000 with maxPx 128 gives a limit of 256. 1000 and 500 exceed it
        // and 250 does not, so the sample is 4 and the image decodes to about 250 px.
        while (longest / sample > maxPx * 2) sample *= 2
        BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                // RGB_565 has no alpha and half the memory of ARGB_8888; circular adds
                // transparency afterwards.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
        )
    } catch (_: Throwable) { null }

    private fun circular(src: Bitmap, sizePx: Int): Bitmap {
        // Scale so the shorter side fills sizePx, then crop to a centred circle.
        val scale = sizePx.toFloat() / minOf(src.width, src.height)
        val scaledWidth = (src.width * scale).toInt().coerceAtLeast(1)
        val scaledHeight = (src.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, true)
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint)
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, leaving the corners
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(
            scaled,
            (sizePx - scaledWidth) / 2f,
            (sizePx - scaledHeight) / 2f,
            paint
        )
        return out
    }

    /**
     * Synchronous, offline fallback that renders a circle with the first
     * letter of the sender on a deterministic colour derived from the name —
     * used when we can't reach the network for an avatar.
     */
    private fun initialsBitmap(name: String, sizePx: Int): Bitmap {
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = colorFor(name)
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            // At 128 px the letter is about 59 px tall.
            textSize = sizePx * 0.46f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        // Uses the first character of the trimmed name in upper case; a blank name shows "?".
        val initial = name.trim().take(1).uppercase().ifBlank { "?" }
        val metrics = textPaint.fontMetrics
        // The ascent is negative and the descent positive, so subtracting their mean from the
        // centre puts the glyph's middle at the circle's centre.
        val baseline = (sizePx / 2f) - ((metrics.ascent + metrics.descent) / 2f)
        canvas.drawText(initial, sizePx / 2f, baseline, textPaint)
        return out
    }

    private fun colorFor(name: String): Int {
        val palette = intArrayOf(
            0xFF2B68FF.toInt(), 0xFF7C3AED.toInt(), 0xFFDB2777.toInt(),
            0xFF059669.toInt(), 0xFFEA580C.toInt(), 0xFF0891B2.toInt()
        )
        // String.hashCode is fixed for a given string, so a name always gets the same one of the
        // six colours.
        // floorMod stays in range for every hash, Int.MIN_VALUE included (whose negation is itself).
        return palette[Math.floorMod(name.hashCode(), palette.size)]
    }

    private fun canPostNotifications(context: Context): Boolean {
        // Before API 33 there is no runtime permission to check, so this returns true even if the
        // user turned notifications off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * Needs a full timestamp with an explicit offset or Z. Null, blank and unparsable input give
     * 0, which callers treat as older than any watermark or replace with the current time.
     */
    private fun parseIso(iso: String?): Long {
        if (iso.isNullOrBlank()) return 0L
        return try {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (_: Throwable) { 0L }
    }
}
