/*
 * Holds one chat screen's state in StateFlows: the chat list, the open chat's messages, paging
 * flags, the active chat id, pins and a toast text. openChat must run first, because it sets the
 * active chat id that loadOlder needs and resets the paging flags. Edits and deletes change the
 * local list at once and then pass the change to the repository, so the screen does not wait for
 * it. clearHistory stores a timestamp that applyClearMark later uses to hide earlier messages.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.remote.PinnedItem
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.util.TimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built once per view model from the config selected at construction time, so later selection
     * changes do not reach this instance.
     */
    val repo: MessengerRepository = MessengerRepository(application, CloudRegistry.selected().config)

    private val _chats           = MutableStateFlow<List<Chat>>(emptyList())
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    private val _loadingOlder    = MutableStateFlow(false)
    /**
     * Starts true so loadOlder may try at least once; it turns false on an empty page, a page with
     * nothing new, or a page under 50 items.
     */
    private val _hasMoreOlder    = MutableStateFlow(true)
    private val _activeChatId    = MutableStateFlow<String?>(null)
    private val _pins = MutableStateFlow<List<PinnedItem>>(emptyList())
    val pins: StateFlow<List<PinnedItem>> = _pins.asStateFlow()
    private val _toast        = MutableStateFlow<String?>(null)

    /**
     * Удаляет сообщение. «Для всех» — оставляет в ленте пустую отметку об удалении,
     * иначе сообщение просто убирается из списка.
     */
    fun deleteMessage(chatId: String, messageId: String, forEveryone: Boolean = false) {
        // Deleting for everyone keeps a placeholder in place, with content and reactions cleared
        // and deleted set, so the list order is unchanged.
        _currentMessages.value = if (forEveryone) {
            _currentMessages.value.map {
                if (it.id == messageId) {
                    it.copy(
                        text = null,
                        mediaUrl = null,
                        mediaType = null,
                        fileName = null,
                        fileSize = null,
                        reactions = emptyMap(),
                        deleted = true,
                    )
                } else {
                    it
                }
            }
        } else {
            _currentMessages.value.filter { it.id != messageId }
        }
        repo.deleteMessage(chatId, messageId, forEveryone)
        // Drops any pin that points to the removed message.
        viewModelScope.launch {
            _pins.value = _pins.value.filterNot { it.messageId == messageId }
        }
    }

    /** Правка текста сообщения; в личных чатах новый текст перед отправкой шифруется. */
    fun editMessage(chatId: String, messageId: String, newText: String) {
        val trimmed = newText.trim()
        // Blank input after trimming changes nothing, locally or remotely.
        if (trimmed.isBlank()) return
        // Uses local time with milliseconds and a zone offset.
        val editedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date())
        _currentMessages.value = _currentMessages.value.map {
            if (it.id == messageId) it.copy(text = trimmed, editedAt = editedAt) else it
        }
        val chat = _chats.value.firstOrNull { it.id == chatId }
        // Encryption runs inside the coroutine. The return keeps the plain text from also being
        // sent. Other chat types, or a chat missing from _chats, send plain text with encrypted
        // set to false.
        if (chat != null && chat.type == "direct") {
            viewModelScope.launch {
                val (body, encrypted) = repo.encryptForChat(chat, trimmed)
                repo.editMessage(chatId, messageId, body, encrypted)
            }
            return
        }
        repo.editMessage(chatId, messageId, trimmed, false)
    }

    fun openChat(chatId: String) {
        _activeChatId.value = chatId
        _pins.value = emptyList()
        _hasMoreOlder.value = true
        _loadingOlder.value = false
        viewModelScope.launch {
            // The chat may be null if it is not in _chats yet. It is passed to decryptForChat as
            // it is.
            val chat = _chats.value.firstOrNull { it.id == chatId }
            val list = repo.getMessages(chatId)
            val messages = applyClearMark(chatId, list.map { repo.decryptForChat(chat, it) })
            _currentMessages.value = messages
            indexMessages(messages)
            markReadSafe(chatId)
            _pins.value = repo.getPins(chatId)
        }
    }

    /** Подгружает страницу сообщений старше самого раннего из уже загруженных. */
    fun loadOlder() {
        val chatId = _activeChatId.value ?: return
        // The flag is set synchronously before the launch, so a second call made while a page is
        // loading returns here.
        if (_loadingOlder.value || !_hasMoreOlder.value) return
        val oldest = _currentMessages.value.firstOrNull() ?: return
        // Локальные (ещё не отправленные) сообщения не годятся как курсор.
        if (oldest.id.isBlank() || oldest.id.startsWith("tmp-")) return
        _loadingOlder.value = true
        viewModelScope.launch {
            try {
                val chat = _chats.value.firstOrNull { it.id == chatId }
                // The earliest loaded id is the cursor, which is why unsent local ids are rejected
                // above.
                val page = repo.getMessages(chatId, oldest.id)
                if (page.isEmpty()) {
                    _hasMoreOlder.value = false
                    return@launch
                }
                val decrypted = page.map { repo.decryptForChat(chat, it) }
                // Removes duplicates. For example, a 50-item page with 3 ids already shown gives
                // 47 fresh messages, which are prepended.
                val known = _currentMessages.value.map { it.id }.toHashSet()
                val fresh = decrypted.filter { !known.contains(it.id) }
                if (fresh.isEmpty()) {
                    _hasMoreOlder.value = false
                    return@launch
                }
                _currentMessages.value = applyClearMark(chatId, fresh + _currentMessages.value)
                indexMessages(fresh)
                // Неполная страница — дошли до начала истории.
                if (page.size < 50) {
                    _hasMoreOlder.value = false
                }
            } finally {
                // Runs on early returns and on exceptions too, so paging never stays locked.
                _loadingOlder.value = false
            }
        }
    }

    /** Отбрасывает сообщения, созданные до момента очистки истории чата. */
    private fun applyClearMark(chatId: String, list: List<Message>): List<Message> {
        val clearedAt = repo.prefs.chatClearedAt(chatId)
        // Zero or less means the history was never cleared.
        if (clearedAt <= 0L) return list
        // A createdAt that cannot be parsed becomes 0, which is never after a positive mark, so
        // that message is dropped.
        return list.filter { (TimeUtils.parseEpochMillis(it.createdAt) ?: 0L) > clearedAt }
    }

    fun clearHistory(chatId: String) {
        // Stored in epoch milliseconds before anything else runs, so any later load is already
        // filtered by applyClearMark.
        repo.prefs.setChatClearedAt(chatId, System.currentTimeMillis())
        _currentMessages.value = emptyList()
        _pins.value = emptyList()
        viewModelScope.launch {
            repo.clearLocalMessages(chatId)
        }
        refreshChats()
        _toast.value = "История очищена"
    }
}
