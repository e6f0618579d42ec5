/*
 * Handles the two buttons of a chat notification built by NotificationHelper. "Ответить" sends the
 * text typed into the notification to the chat (encrypted for the peer in a direct chat, quoting the
 * newest notified message) and marks the chat read; "Прочитано" marks the chat read. Both then clear
 * the chat's notification. Sends and read marks go over the socket when it is connected, otherwise
 * over REST, as the chat screen does. The work runs on an IO coroutine kept alive by goAsync.
 */
package com.lanletro.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.data.repo.sendMessageRest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != NotificationHelper.ACTION_REPLY && action != NotificationHelper.ACTION_MARK_READ) return
        val chatId = intent.getStringExtra(NotificationHelper.EXTRA_CHAT_ID) ?: return
        val reply = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(NotificationHelper.KEY_TEXT_REPLY)?.toString()?.trim()
        // A reply without text has nothing to send; the notification stays as it is.
        if (action == NotificationHelper.ACTION_REPLY && reply.isNullOrEmpty()) return
        val app = context.applicationContext
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repo = MessengerRepository(app)
                if (!reply.isNullOrEmpty()) {
                    val replyTo = intent.getStringExtra(NotificationHelper.EXTRA_REPLY_TO_ID)
                    val chat = repo.getChats().firstOrNull { it.id == chatId }
                    val (payload, encrypted) = if (chat != null) repo.encryptForChat(chat, reply) else reply to false
                    if (repo.isSocketConnected()) repo.sendText(chatId, payload, replyTo, encrypted)
                    else repo.sendMessageRest(chatId, "text", payload, null, null, replyTo = replyTo, isEncrypted = encrypted)
                }
                if (repo.isSocketConnected()) repo.markRead(chatId) else repo.markReadRest(chatId)
                NotificationHelper.clearChatNotifications(app, chatId)
            } catch (t: Throwable) {
                Log.w(TAG, "notification action $action failed", t)
            } finally {
                pendingResult?.finish()
            }
        }
    }

    companion object {
        private const val TAG = "NotificationAction"
    }
}
