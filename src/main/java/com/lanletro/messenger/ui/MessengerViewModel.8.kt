/*
 * Holds the messenger screen state in private state flows and changes it in response to UI
 * actions, usually by editing the local copy first and then calling the repository inside
 * viewModelScope. Pin, mute and delete update the cached chat list at once, then patch the server
 * and call refreshChats. Key regeneration resets and recreates the E2EE keys, publishes the public
 * key only for a logged-in user, and reports the outcome through the toast or error flow.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.repo.MessengerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    val repo = MessengerRepository(application)

    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    private val _searchResults = MutableStateFlow<List<User>>(emptyList())
    private val _contacts = MutableStateFlow<List<User>>(emptyList())
    private val _contactsBusy = MutableStateFlow(false)
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    private val _activeChatId = MutableStateFlow<String?>(null)
    private val _busy = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _toast = MutableStateFlow<String?>(null)

    fun regenerateKey() {
        viewModelScope.launch {
            _busy.value = true
            // The reset runs inside runCatching, so a failing reset still lets ensureKeys run, and
            // only the ensureKeys result decides keyReady.
            runCatching { AppContainer.crypto.reset() }
            val keyResult = runCatching { AppContainer.crypto.ensureKeys() }
            val keyReady = keyResult.isSuccess
            refreshE2eeState()
            // The new key is published only when it was created and the user is logged in.
            if (!keyReady || !repo.prefs.isLoggedIn()) {
                // A key created while logged out only shows a toast and is never uploaded.
                if (keyReady) {
                    _toast.value = "Ключ E2EE обновлён"
                } else {
                    // A null or blank exception message falls back to the generic error text
                    // without a reason.
                    val reason = keyResult
                        .exceptionOrNull()?.message
                        ?.takeIf { it.isNotBlank() }
                    _error.value = if (reason != null) {
                        "Не удалось сгенерировать ключ E2EE: $reason"
                    } else {
                        "Не удалось сгенерировать ключ E2EE"
                    }
                }
            } else {
                val uploaded = repo.registerPublicKey()
                // A false upload result still counts as a local success and picks the local-only
                // toast.
                _toast.value = if (uploaded) "Ключ E2EE обновлён и опубликован"
                else "Ключ E2EE обновлён локально (сервер недоступен)"
            }
            _busy.value = false
            refreshE2eeState()
        }
    }

    // ── Search / contacts / list ops ────────────────────────────────────────────

    fun searchUsers(query: String) {
        // Queries shorter than two characters clear the results without a repository call, so "a"
        // yields an empty list while "ab" searches.
        if (query.length < 2) { _searchResults.value = emptyList(); return }
        viewModelScope.launch { _searchResults.value = repo.searchUsers(query) }
    }

    /**
     * Returns results directly, with no length check, and leaves _searchResults untouched.
     */
    suspend fun searchPeople(query: String): List<User> = repo.searchUsers(query)

    fun matchContacts(phones: List<String>) {
        // An empty phone list clears contacts without toggling _contactsBusy.
        if (phones.isEmpty()) { _contacts.value = emptyList(); return }
        viewModelScope.launch {
            _contactsBusy.value = true
            _contacts.value = repo.matchContacts(phones)
            _contactsBusy.value = false
        }
    }

    fun clearContacts() { _contacts.value = emptyList() }

    fun togglePin(chat: Chat) {
        // The new flag is the inverse of the passed chat's flag, not the cached copy's, and
        // refreshChats afterwards replaces the optimistic list with server state.
        val pinned = !chat.isPinned
        _chats.value = _chats.value.map { if (it.id == chat.id) it.copy(isPinned = pinned) else it }
        viewModelScope.launch { repo.patchChat(chat.id, isPinned = pinned); refreshChats() }
    }

    fun toggleMute(chat: Chat) {
        val muted = !chat.isMuted
        _chats.value = _chats.value.map { if (it.id == chat.id) it.copy(isMuted = muted) else it }
        viewModelScope.launch { repo.patchChat(chat.id, isMuted = muted); refreshChats() }
    }

    fun deleteChat(chatId: String) {
        _chats.value = _chats.value.filter { it.id != chatId }
        // The active chat is closed before the server call, so state never points at a removed
        // chat.
        if (_activeChatId.value == chatId) closeChat()
        viewModelScope.launch { repo.deleteChat(chatId); refreshChats() }
    }

    fun react(chatId: String, messageId: String, emoji: String) {
        // Optimistic local toggle.
        val me = repo.prefs.userId
        // With reactions {👍: [u1]} and me = u1, tapping 👍 removes u1, and the emptied list drops
        // the key entirely. A null userId leaves every list unchanged, but an already empty list
        // is still removed.
        _currentMessages.value = _currentMessages.value.map { m ->
            if (m.id != messageId) return@map m
            val map = (m.reactions ?: emptyMap()).toMutableMap()
            val list = map[emoji]?.toMutableList() ?: mutableListOf()
            if (me != null && list.contains(me)) list.remove(me) else if (me != null) list.add(me)
            if (list.isEmpty()) map.remove(emoji) else map[emoji] = list
            m.copy(reactions = map)
        }
        repo.sendReaction(chatId, messageId, emoji)
    }

}
