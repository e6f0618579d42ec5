/*
 * Holds the chat list and the id of the active chat as state flows, and turns user actions into
 * repository calls. Forwarding branches on message type: locations and plain media are re-sent by
 * reference, encrypted media is downloaded, decrypted and re-sent as a new file, and text is
 * decrypted with the active chat's key, then encrypted again for direct targets. Key lookup and
 * the fallback author name both use the chat in _chats whose id equals _activeChatId. Results
 * reach the UI through the toast and error flows.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.ui.chat.PeerMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MessengerViewModel(application: Application) : AndroidViewModel(application) {
    val repo = MessengerRepository(application)
    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    val chats: StateFlow<List<Chat>> = _chats

    /**
     * Id of the chat that messages are forwarded from; while it is null, or the chat is not in
     * _chats, lookups by it return null.
     */
    private val _activeChatId = MutableStateFlow<String?>(null)

    private val _toast = MutableStateFlow<String?>(null)

    fun forwardMessage(targetChatId: String, message: Message) {
        // The label is picked in order: the current user, then the message's own senderName, then
        // the source chat's display name, then a fixed fallback.
        val authorLabel = when {
            message.senderId == repo.prefs.userId -> "Вы"
            !message.senderName.isNullOrBlank() -> message.senderName!!
            else -> _chats.value.find { it.id == _activeChatId.value }?.displayName(repo.prefs.userId) ?: "Собеседник"
        }
        when (message.type) {
            "location" -> {
                val lat = message.latitude
                val lng = message.longitude
                // A location is forwarded only when both coordinates are present.
                if (lat != null && lng != null) {
                    repo.sendLocation(targetChatId, lat, lng, authorLabel)
                }
            }
            "voice", "image" -> {
                // Encrypted attachments are decrypted locally and re-sent as new media
                val encMarker = message.text?.takeIf { it.startsWith("encm:v1:") }
                val mediaUrl = message.mediaUrl
                // Re-upload happens only when the text holds the encrypted-media marker and a URL
                // exists; any other media is forwarded by its existing URL below.
                if (encMarker != null && mediaUrl != null) {
                    viewModelScope.launch {
                        val chat = _chats.value.find { it.id == _activeChatId.value }
                        val peerKey = repo.peerKeyFor(chat)
                        val app = getApplication<Application>()
                        val mime = if (message.type == "voice") "audio/mp4" else "image/jpeg"
                        // The download and decryption run on the IO dispatcher, so the file work
                        // stays off the main thread.
                        val downloaded: PeerMedia.Downloaded? = withContext(Dispatchers.IO) {
                            downloadMedia(app, mediaUrl, encMarker, peerKey, mime)
                        }
                        // When decryption fails, only the error flow is set and nothing is sent.
                        if (downloaded == null) {
                            _error.value = "Не удалось расшифровать вложение для пересылки"
                            return@launch
                        }
                        if (message.type == "voice") {
                            // mediaMeta must be a map with a numeric durationSec: 12.7 becomes 12
                            // seconds, and a missing or non-number value becomes 0.
                            val sec = (message.mediaMeta as? Map<*, *>)?.get("durationSec") as? Number
                            sendVoice(targetChatId, downloaded.file, sec?.toInt() ?: 0)
                        } else {
                            sendImage(targetChatId, downloaded.file)
                        }
                        _toast.value = "Сообщение переслано"
                    }
                } else {
                    when (message.type) {
                        "image" -> {
                            if (mediaUrl != null) {
                                repo.sendImage(targetChatId, mediaUrl, forwardedFromName = authorLabel)
                            }
                        }
                        else -> {
                            if (mediaUrl != null) {
                                repo.sendVoice(
                                    targetChatId,
                                    mediaUrl,
                                    forwardedFromName = authorLabel
                                )
                            }
                        }
                    }
                }
            }
            else -> {
                val text = message.text
                if (!text.isNullOrBlank()) {
                    viewModelScope.launch {
                        val chat = _chats.value.find { it.id == _activeChatId.value }
                        if (text.startsWith("enc:v1:")) {
                            // When decryption gives no text, the original ciphertext string is
                            // forwarded as is.
                            val plain = repo.decryptForChat(chat, message).text ?: text
                            sendForwardText(targetChatId, plain, authorLabel)
                        } else {
                            sendForwardText(targetChatId, text, authorLabel)
                        }
                        _toast.value = "Сообщение переслано"
                    }
                }
            }
        }
        // Every non-text type sets the toast here, right away, without waiting for the launched
        // coroutines.
        if (message.type != null && message.type != "text") {
            _toast.value = "Сообщение переслано"
        }
    }

    private fun sendForwardText(targetChatId: String, text: String, authorLabel: String) {
        // The target chat is looked up in the cached list; if it is absent there, the text goes
        // out unencrypted through the else branch.
        val chat = _chats.value.find { it.id == targetChatId }
        // Direct chats (except the saved chat) get end-to-end encrypted text
        if (chat != null && chat.type == "direct" && !chat.isSavedChat) {
            viewModelScope.launch {
                // encryptForChat returns the outgoing text and a flag, and sendText gets that flag
                // as its encrypted argument.
                val (cipher, encrypted) = repo.encryptForChat(chat, text)
                repo.sendText(
                    chatId = targetChatId,
                    text = cipher,
                    replyTo = null,
                    encrypted = encrypted,
                    forwardedFromName = authorLabel
                )
            }
        } else {
            repo.sendText(
                chatId = targetChatId,
                text = text,
                forwardedFromName = authorLabel
            )
        }
    }

    /**
     * The chat list is refreshed only after the pin call returns, so the list shows the new pin.
     */
    fun pinMessage(chatId: String, messageId: String?) { viewModelScope.launch { repo.pinMessage(chatId, messageId); refreshChats() } }
    private val _error = MutableStateFlow<String?>(null)

    fun openSavedChat(onCreated: (String) -> Unit) {
        viewModelScope.launch {
            val savedId = repo.getSavedChatId()
            if (savedId == null) {
                _error.value = "Не удалось открыть «Избранное»"
                return@launch
            }
            // The chat list is reloaded before the callback, so the saved chat is in _chats when
            // the caller opens it.
            _chats.value = repo.getChats()
            onCreated(savedId)
        }
    }

}
