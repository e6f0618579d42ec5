/*
 * Holds app-wide UI state in state flows and runs repository work in viewModelScope. Email
 * confirmation sets the busy flag around the repository call and maps failure codes to toast text.
 * The chat refresh replaces the chat list. The search backfill pages once through every chat's
 * history, decrypting each message before indexing it, and records completion in prefs. Key sync
 * makes sure local keys exist, then registers the public key, refreshing the E2EE state before and
 * after.
 */
package com.lanletro.messenger.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.repo.MessengerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Single ViewModel holding app-wide state.
 */
class MessengerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Shared repository taken from AppContainer; every coroutine in this class goes through it.
     */
    val repo: MessengerRepository = AppContainer.repository

    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    /**
     * Read-only view of _chats; in this class only refreshChats writes to it.
     */
    val chats: StateFlow<List<Chat>> = _chats

    private val _busy = MutableStateFlow(false)
    private val _me = MutableStateFlow<User?>(null)
    private val _toast = MutableStateFlow<String?>(null)

    companion object

    fun settingsConfirmEmail(email: String, code: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            // onDone runs only on success, after _me and the toast have been set.
            repo.confirmEmail(email, code)
                .onSuccess { _me.value = it; _toast.value = "Email подтверждён"; onDone() }
                .onFailure { _toast.value = confirmErrorText(it.message) }
            _busy.value = false
        }
    }

    // Maps backend confirmation error codes onto user-facing messages.
    private fun confirmErrorText(code: String?): String = when (code) {
        "wrong_code" -> "Неверный код"
        "code_expired" -> "Код истёк, запросите новый"
        "too_many_attempts" -> "Слишком много попыток, запросите новый код"
        "code_not_found" -> "Сначала запросите код"
        "email_taken" -> "Этот email привязан к другому аккаунту"
        "invalid_email" -> "Некорректный email"
        "invalid_phone" -> "Некорректный номер"
        "phone_taken" -> "Этот номер привязан к другому аккаунту"
        "invalid_code" -> "Код состоит из 4 цифр"
        else -> "Ошибка: ${code ?: "неизвестно"}"
    }

    /* Pulls the current chat list from the repository. */
    fun refreshChats() {
        // Replaces the whole list instead of merging into it.
        viewModelScope.launch { _chats.value = repo.getChats() }
    }

    /* Adds freshly fetched messages to the local search index. */
    private fun indexMessages(list: List<Message>) {
        // An empty list returns before any coroutine is launched.
        if (list.isEmpty()) return
        viewModelScope.launch { indexMessagesWork(list) }
    }

    /* One-time: index the history of every existing chat so older messages are
       searchable. Any failure is logged and the flag stays unset. */
    private fun backfillSearchIndex() {
        if (!repo.prefs.isLoggedIn) return
        // The flag is written only after every chat has been walked, so a run that throws is
        // repeated on the next call.
        if (repo.prefs.getRaw("search_backfilled") == "1") return
        viewModelScope.launch {
            try {
                val chats = repo.getChats()
                for (chat in chats) {
                    // Up to 20 pages per chat; a page shorter than 50 ends the history.
                    var cursor: String? = null
                    var pages = 0
                    // If the pages come back with 50, 50 and 20 messages, the third page is under
                    // 50 and stops the loop after three requests.
                    while (pages < 20) {
                        pages++
                        val page = repo.getMessages(chat.id, beforeId = cursor)
                        if (page.isEmpty()) break
                        val decrypted = page.map { repo.decryptForChat(chat, it) }
                        AppContainer.searchIndex.indexAll(decrypted)
                        if (page.size < 50) break
                        // The first message's id becomes beforeId for the next request.
                        cursor = page.first().id
                    }
                }
                repo.prefs.setRaw("search_backfilled", "1")
            } catch (e: Throwable) {
                Log.w("MessengerViewModel", "search backfill failed", e)
            }
        }
    }

    /** Ensures local keys exist and registers the public key with the server. */
    fun syncPublicKey() {
        if (!repo.prefs.isLoggedIn) return
        viewModelScope.launch {
            // A failure in ensureKeys is swallowed, so the state refresh and the registration
            // still run.
            runCatching { AppContainer.crypto.ensureKeys() }
            refreshE2eeState()
            repo.registerPublicKey()
            refreshE2eeState()
        }
    }
}
