/*
 * Holds the chat list, the open chat's messages and an error text as state flows, and sends
 * messages through the repository. Outgoing messages go over the socket when it is connected,
 * otherwise over REST, whose saved reply is decrypted for its chat and merged into the open list
 * in place of its temporary copy. Merging also removes temporary media copies that the server has
 * already echoed, and it persists each incoming message. Peer-key helpers decide end-to-end
 * status, build safety numbers, and fetch and cache missing keys.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.repo.MessengerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Високорівнева обгортка над [MessengerRepository]. */
class MessengerViewModel(application: Application) : AndroidViewModel(application) {

    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    private val _error = MutableStateFlow<String?>(null)

    private fun dispatch(chatId: String, type: String, text: String?, mediaUrl: String?, mediaMeta: Map<String, Any?>?, lat: Double?, lon: Double?, replyTo: String?, encrypted: Boolean, tempId: String?, forwardedFromName: String?) {
        val repo = repo
        // The socket branch returns at once, so this method leaves the open list untouched on that
        // path.
        if (repo.isSocketConnected) {
            repo.sendMessageRaw(chatId, type, text, mediaUrl, mediaMeta, lat, lon, replyTo, encrypted, tempId, forwardedFromName)
            return
        }
        // Без сокета повідомлення йде через REST
        viewModelScope.launch {
            val saved = repo.sendMessageRest(chatId, type, text, mediaUrl, mediaMeta, lat, lon, replyTo, encrypted, forwardedFromName)
            // A null result sets only the error text, and any temporary copy stays in the list.
            if (saved == null) {
                _error.value = "Не удалось отправить сообщение"
            } else {
                val chats = _chats.value
                val chat = chats.firstOrNull { it.id == chatId }
                upsertMessage(repo.decryptForChat(chat, saved), tempId)
                refreshChats()
            }
        }
    }

    private fun upsertMessage(incoming: Message, replaceTempId: String? = null) {
        val current = _currentMessages.value
        val updated0 = when {
            // Matching order is the caller's temp id first, then the server id, then a heuristic
            // match against a temporary entry.
            replaceTempId != null && current.any { it.clientTempId == replaceTempId } ->
                current.map { if (it.clientTempId == replaceTempId) incoming else it }
            current.any { it.id == incoming.id } ->
                current.map { if (it.id == incoming.id) incoming else it }
            else -> {
                // A temporary entry matches when the sender, type, text and media are equal (nulls
                // compare as empty) and the two were created within 5 seconds. For example, "hi"
                // sent at 12:00:00 and echoed at 12:00:04 is replaced, while an echo at 12:00:06
                // is appended.
                val tmpIndex = current.indexOfFirst {
                    it.id.startsWith("tmp-") &&
                        it.senderId == incoming.senderId &&
                        it.type == incoming.type &&
                        (it.text ?: "") == (incoming.text ?: "") &&
                        (it.mediaUrl ?: "") == (incoming.mediaUrl ?: "") &&
                        withinSeconds(it.createdAt, incoming.createdAt, withinSeconds = 5)
                }
                if (tmpIndex >= 0) current.toMutableList().also { it[tmpIndex] = incoming }
                else current + incoming
            }
        }
        _currentMessages.value = collapseMediaDuplicates(updated0)
        // Persistence runs asynchronously after the state update, for replacements as well as
        // appends.
        viewModelScope.launch { persistMessage(incoming) }
    }

    private fun collapseMediaDuplicates(list: List<Message>): List<Message> {
        val serverMediaUrls = list.asSequence()
            .filter { !it.id.startsWith("tmp-") && !it.mediaUrl.isNullOrBlank() }
            .mapNotNull { it.mediaUrl }
            .toSet()
        // With no server media, the list is only deduplicated by id, keeping the first entry for
        // each id.
        if (serverMediaUrls.isEmpty()) return list.distinctBy { it.id }
        // Temporary entries whose media URL already appears on a server message are dropped before
        // the id deduplication.
        return list.asSequence()
            .filterNot { it.id.startsWith("tmp-") && !it.mediaUrl.isNullOrBlank() && serverMediaUrls.contains(it.mediaUrl) }
            .distinctBy { it.id }
            .toList()
    }

    private fun withinSeconds(a: String?, b: String?, withinSeconds: Int): Boolean {
        // Missing or unparseable timestamps count as inside the window, so the match then depends
        // only on the other fields.
        if (a == null || b == null) return true
        return runCatching {
            kotlin.math.abs(java.time.Instant.parse(a).epochSecond - java.time.Instant.parse(b).epochSecond) <= withinSeconds
        }.getOrDefault(true)
    }

    fun isChatE2ee(chat: Chat): Boolean {
        if (chat.type != "direct") return false
        val peer = chat.peers.firstOrNull()
        // Only direct chats qualify, and a key on the chat's first peer or a cached key for that
        // peer is enough.
        return !peer?.publicKey.isNullOrBlank() || !repo.prefs.cachedPeerKey(peer?.id ?: "").isNullOrBlank()
    }

    fun safetyNumber(chat: Chat): String? {
        val peer = chat.peers.firstOrNull() ?: return null
        // The key on the chat takes precedence over the cached key. Blank values count as absent.
        val peerKey = peer.publicKey?.takeIf { it.isNotBlank() }
            ?: repo.prefs.cachedPeerKey(peer.id)?.takeIf { it.isNotBlank() }
            ?: return null
        return AppContainer.crypto.safetyNumber(peerKey)
    }

    fun ensurePeerKey(chat: Chat) {
        if (chat.type != "direct") return
        val peer = chat.peers.firstOrNull() ?: return
        // Nothing is fetched when either key source already has a key.
        if (!peer.publicKey.isNullOrBlank() || !repo.prefs.cachedPeerKey(peer.id).isNullOrBlank()) return
        viewModelScope.launch {
            // A null or blank fetched key is neither cached nor followed by a refresh.
            val key = repo.fetchUserKey(peer.id)?.takeIf { it.isNotBlank() } ?: return@launch
            repo.prefs.cachePeerKey(peer.id, key)
            refreshChats()
        }
    }

    fun notifyTyping(chatId: String, isTyping: Boolean) {
        repo.sendTyping(chatId, isTyping)
    }
}
