/*
 * Holds the chat list, the open chat's messages, its pins and a toast text as state flows, and
 * changes them from repository calls launched in viewModelScope. Pin actions write their result
 * back only while the same chat is still the active one. openChatAtMessage opens a chat and then
 * repeatedly calls loadOlder until the target message appears. sendText adds an optimistic
 * "sending" message first, then dispatches it, encrypting first for direct chats.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.remote.PinnedItem
import com.lanletro.messenger.data.repo.MessengerRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Public, so screens can call the repository directly with the same instance.
     */
    val repo = MessengerRepository(app)

    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    private val _hasMoreOlder = MutableStateFlow(false)
    private val _activeChatId = MutableStateFlow<String?>(null)
    /** Целевое сообщение для openChatAtMessage (chatId to messageId). */
    private val _pendingMessage = MutableStateFlow<Pair<String, String>?>(null)
    private val _pins = MutableStateFlow<List<PinnedItem>>(emptyList())
    private val _toast = MutableStateFlow<String?>(null)

    // --- Закреплённые сообщения в чате ------------------------------------------------------

    /** Закрепить сообщение в чате. */
    fun pinChatMessage(chatId: String, messageId: String) {
        viewModelScope.launch {
            val pins = repo.pinChatMessage(chatId, messageId) ?: return@launch
            // The result is applied only if the user has not switched chats meanwhile; otherwise
            // the pins of another chat would replace those on screen.
            if (chatId == _activeChatId.value) _pins.value = pins
            _toast.value = "Сообщение закреплено"
        }
    }

    fun unpinChatMessage(chatId: String, messageId: String) {
        viewModelScope.launch {
            val pins = repo.unpinChatMessage(chatId, messageId) ?: return@launch
            if (chatId == _activeChatId.value) _pins.value = pins
        }
    }

    fun unpinAllChatMessages(chatId: String) {
        viewModelScope.launch {
            val pins = repo.unpinAllChatMessages(chatId)
            // Unlike pin and unpin, a null result here still clears the visible pins instead of
            // leaving them unchanged.
            if (chatId == _activeChatId.value) _pins.value = pins ?: emptyList()
        }
    }

    /** Если WS недоступен — дублируем прочтение через REST. */
    private fun markReadSafe(chatId: String, messageId: String? = null) {
        repo.markRead(chatId, messageId)
        // The socket call always runs; REST is added only when the socket reports it is not
        // connected.
        if (!repo.isSocketConnected()) {
            viewModelScope.launch { repo.markReadRest(chatId, messageId) }
        }
    }

    fun openChatAtMessage(chatId: String, messageId: String) {
        _pendingMessage.value = chatId to messageId
        openChat(chatId)
        // подгружаем более старые сообщения, пока целевое не появится в ленте
        viewModelScope.launch {
            var attempts = 0
            // Post-increment lets attempts 0 to 39 pass, so there are at most 40 checks, 300 ms
            // apart, about 12 seconds in all.
            while (attempts++ < 40) {
                delay(300)
                // Stops early if the chat was closed or switched, if the target is loaded, or if
                // no older pages remain.
                if (_activeChatId.value != chatId) return@launch
                if (_currentMessages.value.any { it.id == messageId }) return@launch
                if (!_hasMoreOlder.value) return@launch
                loadOlder()
            }
        }
    }

    fun closeChat() {
        // A null active id also makes pending pin results and the search loop stop touching this
        // chat.
        _activeChatId.value = null
        _currentMessages.value = emptyList()
    }

    fun sendText(chatId: String, text: String, replyTo: String? = null, forwardedFromName: String? = null) {
        val body = text.trim()
        // Whitespace-only text is dropped before any typing or send call.
        if (body.isBlank()) return
        repo.sendTyping(chatId, isTyping = false)
        // Чат нужен, чтобы решить, шифровать ли сообщение (шифруются только личные чаты).
        val chat = _chats.value.firstOrNull { it.id == chatId }
        // Оптимистичное отображение (статус «отправляется»).
        val tempId = "tmp-${System.currentTimeMillis()}"
        // tempId serves as both id and clientId.
        val optimistic = Message(
            id = tempId,
            chatId = chatId,
            senderId = repo.prefs.userId ?: "",
            type = "text",
            text = body,
            status = "sending",
            replyToId = null,
            forwardedFromName = forwardedFromName,
            clientId = tempId,
        )
        _currentMessages.value = (_currentMessages.value + optimistic).distinctBy { it.id }
        // A chat missing from _chats is sent as plain text.
        if (chat != null && chat.type == "direct") {
            viewModelScope.launch {
                // The returned flag, not the chat type, decides the encrypted value passed on.
                val (payload, encrypted) = repo.encryptForChat(chat, body)
                dispatch(chatId, "text", payload, null, null, null, null, replyTo = replyTo,
                    encrypted = encrypted, tempId = tempId, forwardedFromName = forwardedFromName)
            }
        } else {
            dispatch(chatId, "text", body, null, null, null, null, replyTo = replyTo,
                encrypted = false, tempId = tempId, forwardedFromName = forwardedFromName)
        }
    }
}
