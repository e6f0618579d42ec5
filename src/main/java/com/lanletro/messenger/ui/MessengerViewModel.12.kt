/*
 * Holds the chat list and the open chat's messages in state flows and sends media, voice and
 * location messages. Each media sender launches a coroutine in viewModelScope and follows the same
 * steps. It raises the busy flag, encrypts the file with the chat's key when that chat is in the
 * loaded list, and uploads the file. It then clears the busy flag and either sets the error text
 * or appends a provisional "sending" message under a timestamp temp id before passing the same
 * fields to dispatch with that id. The senders read _chats, so the list must be loaded before
 * encryption can apply.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.repo.MessengerRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Shared by every sender for file encryption, upload and the current user id from prefs.
     */
    val repo = MessengerRepository(application)

    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    /**
     * Overlapping sends share this single flag, so the first upload to finish clears it while
     * others are still running.
     */
    private val _busy = MutableStateFlow(false)

    /**
     * Holds the text of the most recent upload failure; nothing here resets it to null.
     */
    private val _error = MutableStateFlow<String?>(null)


    /** Отправить фото: файл грузится на сервер, после чего в чат добавляется
     *  провизорное сообщение со статусом "sending". */
    fun sendImage(chatId: String, file: File) {
        viewModelScope.launch {
            _busy.value = true
            // Если чат известен, файл шифруется его ключом; ключ уходит в content.
            val ch = _chats.value.find { it.id == chatId }
            val enc = ch?.let { repo.encryptFileForChat(it, file) }
            val sendFile = enc?.first ?: file
            val mime = enc?.third ?: "image/*"
            val keyHex = enc?.second
            val url = repo.upload(sendFile, mime)
            _busy.value = false
            if (url == null) { _error.value = "Не удалось загрузить изображение"; return@launch }
            // The temp id is "tmp-" plus the current millisecond count, and the same value is
            // reused as scheduledAt and as the tempId passed to dispatch.
            val tmpId = "tmp-${System.currentTimeMillis()}"
            val pending = Message(
                id = tmpId, chatId = chatId, senderId = repo.prefs.userId ?: "",
                type = "image", content = keyHex, mediaUrl = url,
                status = "sending",
                secretChat = keyHex != null, scheduledAt = tmpId,
            )
            // distinctBy keeps the first message for each id, so if an entry with this temp id
            // already exists, the new pending message is dropped.
            val dd = (_currentMessages.value + pending).distinctBy { it.id }
            _currentMessages.value = dd
            dispatch(chatId, "image", keyHex, url, null, null, null, extra = null, secret = keyHex != null, tempId = tmpId)
        }
    }

    /** Отправить документ/любой файл. Грузим на сервер → type "image" для фото, иначе "file".
     *  После загрузки добавляется провизорное сообщение со статусом "sending". */
    fun sendFile(chatId: String, file: File, mime: String, displayName: String, size: Long) {
        viewModelScope.launch {
            _busy.value = true
            // Если чат известен, файл шифруется его ключом; имя, размер и исходный mime
            // уходят полями в dataJson.
            val ch = _chats.value.find { it.id == chatId }
            val enc = ch?.let { repo.encryptFileForChat(it, file) }
            val sendFile = enc?.first ?: file
            val upMime = enc?.third ?: mime
            val up = repo.uploadFull(sendFile, upMime)
            _busy.value = false
            if (up == null) { _error.value = "Не удалось загрузить файл"; return@launch }
            // Для зашифрованного файла тип определяется по mime, иначе по kind из ответа сервера.
            val kind = if (enc != null) (if (mime.startsWith("image/")) "image" else "file")
                       else (up.kind.ifBlank { if (mime.startsWith("image/")) "image" else "file" })
            val type = if (kind == "image") "image" else "file"
            // Holds the original mime even when the upload used the encrypted file's mime.
            val data = mapOf("name" to displayName, "size" to size, "mime" to mime)
            val tmpId = "tmp-${System.currentTimeMillis()}"
            val pending = Message(id = tmpId, chatId = chatId, senderId = repo.prefs.userId ?: "",
                type = type, content = enc?.second ?: displayName, mediaUrl = up.url, dataJson = data,
                status = "sending",
                secretChat = enc?.second != null, scheduledAt = tmpId)
            _currentMessages.value = (_currentMessages.value + pending).distinctBy { it.id }
            dispatch(chatId, type, enc?.second, up.url, data, null, null, extra = null, secret = enc?.second != null, tempId = tmpId)
        }
    }

    /** Отправить голосовое (audio/mp4). */
    fun sendVoice(chatId: String, file: File, durationSec: Int = 0) {
        viewModelScope.launch {
            _busy.value = true
            // Если чат известен, файл шифруется его ключом; ключ уходит в content.
            val ch = _chats.value.find { it.id == chatId }
            val enc = ch?.let { repo.encryptFileForChat(it, file) }
            val sendFile = enc?.first ?: file
            val mime = enc?.third ?: "audio/mp4"
            val keyHex = enc?.second
            val url = repo.upload(sendFile, mime)
            _busy.value = false
            if (url == null) { _error.value = "Не удалось загрузить голосовое"; return@launch }
            // The mime recorded here is always "audio/mp4", whatever mime the upload used.
            val data = mapOf("durationSec" to durationSec, "mime" to "audio/mp4")
            val tmpId = "tmp-${System.currentTimeMillis()}"
            val pending = Message(
                id = tmpId, chatId = chatId, senderId = repo.prefs.userId ?: "",
                type = "voice", content = keyHex, mediaUrl = url, dataJson = data,
                status = "sending",
                secretChat = keyHex != null, scheduledAt = tmpId,
            )
            val dd = (_currentMessages.value + pending).distinctBy { it.id }
            _currentMessages.value = dd
            dispatch(chatId, "voice", keyHex, url, data, null, null, extra = null, secret = keyHex != null, tempId = tmpId)
        }
    }

    /** Отправить геолокацию (координаты). */
    fun sendLocation(chatId: String, lat: Double, lon: Double) {
        // Location skips the busy flag, the upload and the pending message, and passes no temp id.
        dispatch(chatId, "location", null, null, null, lat, lon, extra = null, secret = false)
    }

}
