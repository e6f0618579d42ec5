/*
 * Handles Firebase push traffic. New registration tokens go to PushTokenManager. Incoming-call
 * pushes become an IncomingCall for CallManager, and chat-message pushes become a local
 * notification. Other message types are dropped. Every failure is logged and swallowed, so a bad
 * payload never crashes the service.
 */
package com.lanletro.messenger.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.data.remote.SocketClient

class MessengerFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d(TAG, "new FCM token")
        try {
            // upload only queues work on PushTokenManager's executor, so this catch covers
            // failures while queuing, not the network request.
            PushTokenManager.upload(this, token)
        } catch (e: Throwable) {
            Log.w(TAG, "token upload failed", e)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            val data = message.data
            // A call push needs a non-blank callId. Missing caller fields become empty strings and
            // a blank avatar becomes null. Video is on only when the value is exactly "1".
            // CallManager is initialised with the application context before it receives the call.
            if ("incoming_call" == data["type"]) {
                val callId = data["callId"] ?: ""
                if (callId.isBlank()) return
                CallManager.init(applicationContext)
                val incoming = SocketClient.IncomingCall(
                    callId,
                    data["fromUserId"] ?: "",
                    data["fromName"] ?: "",
                    data["fromAvatar"]?.ifBlank { null },
                    "1" == data["video"]
                )
                CallManager.onIncoming(incoming)
                return
            }
            if ("chat_message" != data["type"]) return

            val chatId = data["chatId"] ?: ""
            if (chatId.isBlank()) return
            // Этот чат уже открыт — уведомление не показываем.
            if (chatId == AppContainer.activeChatId) return

            val senderName = data["senderName"]?.ifBlank { null }
            val avatar = data["avatarUrl"]?.ifBlank { null }
            val senderId = data["senderId"]?.ifBlank { null }
            val messageId = data["messageId"]?.ifBlank { null }
            // The body falls back from the notification payload to a non-blank data body, then to
            // a fixed placeholder. The title prefers the data sender name over the notification
            // title.
            @Suppress("DEPRECATION")
            val body = message.notification?.body
                ?: data["body"]?.ifBlank { null }
                ?: "Новое сообщение"
            val title = senderName ?: message.notification?.title ?: "Lanletro"
            NotificationHelper.showPushNotification(
                this, chatId, title, avatar,
                body, senderId, messageId,
                // Время отправки сообщения; если оно неизвестно — текущее время.
                (message.sentTime.takeIf { it > 0L } ?: System.currentTimeMillis())
            )
        } catch (e: Throwable) {
            Log.w(TAG, "onMessageReceived failed", e)
        }
    }

    companion object {
        private const val TAG = "MessengerFcm"
    }
}
