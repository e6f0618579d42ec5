/*
 * Bridges a Socket.IO connection to the messenger's chat, presence, pin and call events, in both
 * directions. connect builds one socket, registers a handler for each server event and only then
 * opens it. Each handler turns the JSON payload into an event class and pushes it into its own
 * SharedFlow, so screens collect only the streams they need. The send methods go the other way,
 * packing arguments into JSONObject payloads; while no socket exists they do nothing. disconnect
 * and reconnect drop the socket and its handlers, so a later connect rebuilds everything from
 * scratch.
 */
package com.lanletro.messenger.data.remote

import android.util.Log
import com.google.gson.Gson
import com.lanletro.messenger.data.model.Message
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** WebSocket-слой: события `msg:*`, `call:*`, `user:*` и `chat:*`. */
class SocketClient {

    /**
     * Null until connect runs, and set back to null by disconnect and reconnect; every send method
     * uses it through a safe call, so calls made before connecting are dropped without error.
     */
    private var socket: Socket? = null
    /**
     * One Gson instance parses Message, User and PinnedItem payloads from the JSON text of the
     * incoming objects.
     */
    private val gson = Gson()

    /**
     * None of these flows replays, so an event that arrives with no collector is lost. tryEmit
     * never suspends: a collector that falls more than the buffer size behind makes it return
     * false, and that event is dropped for it.
     */
    private val _messages = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    val messages: SharedFlow<Message> = _messages
    /**
     * A copy-on-write list lets listeners be added from any thread while a socket thread iterates
     * it in the msg:new handler.
     */
    private val messageListeners = java.util.concurrent.CopyOnWriteArrayList<(Message) -> Unit>()
    /** Коллбэк-вариант подписки на новые сообщения, помимо [messages]. */
    fun observeMessages(listener: (Message) -> Unit) { messageListeners.add(listener) }
    /**
     * messageId holds a single id when the server sends one, and is null when it is missing or
     * blank; messageIds carries a batch of ids and may be empty.
     */
    data class ReadEvent(
        val chatId: String,
        val messageId: String?,
        val readerId: String,
        val messageIds: List<String> = emptyList(),
    )
    data class TypingEvent(val chatId: String, val userId: String, val fullName: String, val isTyping: Boolean)
    data class PresenceEvent(
        val userId: String,
        val isOnline: Boolean,
    )
    data class SentEvent(val chatId: String, val tempId: String?, val message: Message)
    data class ReactionEvent(val chatId: String, val messageId: String, val reactions: Map<String, List<String>>)
    data class DeleteEvent(val chatId: String, val messageId: String, val forEveryone: Boolean = false)
    data class EditEvent(
        val chatId: String,
        val messageId: String,
        val text: String,
        val isEncrypted: Boolean,
        val editedAt: String?,
    )
    data class IncomingCall(val callId: String, val fromUserId: String, val fromName: String, val fromAvatar: String?, val video: Boolean)
    data class CallEvent(val callId: String, val reason: String? = null)
    data class CallSignal(val callId: String, val from: String, val payload: JSONObject)
    data class PinsEvent(val chatId: String, val pins: List<PinnedItem>)

    private val _reads = MutableSharedFlow<ReadEvent>(extraBufferCapacity = 64)
    val reads: SharedFlow<ReadEvent> = _reads
    private val _typing = MutableSharedFlow<TypingEvent>(extraBufferCapacity = 64)
    val typing: SharedFlow<TypingEvent> = _typing
    private val _presence = MutableSharedFlow<PresenceEvent>(extraBufferCapacity = 64)
    val presence: SharedFlow<PresenceEvent> = _presence
    private val _sent = MutableSharedFlow<SentEvent>(extraBufferCapacity = 64)
    val sent: SharedFlow<SentEvent> = _sent
    private val _reaction = MutableSharedFlow<ReactionEvent>(extraBufferCapacity = 64)
    val reactions: SharedFlow<ReactionEvent> = _reaction
    private val _deleted = MutableSharedFlow<DeleteEvent>(extraBufferCapacity = 64)
    val deleted: SharedFlow<DeleteEvent> = _deleted
    private val _deletedForAll = MutableSharedFlow<DeleteEvent>(extraBufferCapacity = 64)
    val deletedForAll: SharedFlow<DeleteEvent> = _deletedForAll
    private val _edited = MutableSharedFlow<EditEvent>(extraBufferCapacity = 64)
    val edited: SharedFlow<EditEvent> = _edited
    private val _userUpdated = MutableSharedFlow<com.lanletro.messenger.data.model.User>(extraBufferCapacity = 64)
    val userUpdated: SharedFlow<com.lanletro.messenger.data.model.User> = _userUpdated
    private val _pinsUpdated = MutableSharedFlow<PinsEvent>(extraBufferCapacity = 64)
    val pinsUpdated: SharedFlow<PinsEvent> = _pinsUpdated
    private val _callIncoming = MutableSharedFlow<IncomingCall>(extraBufferCapacity = 8)
    val callIncoming: SharedFlow<IncomingCall> = _callIncoming
    private val _callAccepted = MutableSharedFlow<CallEvent>(extraBufferCapacity = 16)
    val callAccepted: SharedFlow<CallEvent> = _callAccepted
    private val _callDeclined = MutableSharedFlow<CallEvent>(extraBufferCapacity = 16)
    val callDeclined: SharedFlow<CallEvent> = _callDeclined
    private val _callEnded = MutableSharedFlow<CallEvent>(extraBufferCapacity = 16)
    val callEnded: SharedFlow<CallEvent> = _callEnded
    private val _callSignal = MutableSharedFlow<CallSignal>(extraBufferCapacity = 128)
    val callSignal: SharedFlow<CallSignal> = _callSignal
    private val _callRinging = MutableSharedFlow<CallEvent>(extraBufferCapacity = 16)
    val callRinging: SharedFlow<CallEvent> = _callRinging

    /**
     * Turns true only on EVENT_CONNECT; it turns false on the disconnect event and in disconnect
     * or reconnect. A connect_error leaves it unchanged.
     */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    fun connect(token: String) {
        // A live socket makes a repeated call a no-op; a null socket, or one that is not
        // connected, leads to a new socket being built. One still connecting is closed first, so
        // there is never a second connection delivering every event again.
        if (socket?.connected() == true) return
        runCatching { socket?.disconnect(); socket?.off() }
        try {
            // Only the websocket transport is used, with no polling fallback. reconnection lets
            // the library redial by itself, and forceNew gives this socket its own manager instead
            // of a shared one.
            val opts = IO.Options().apply {
                auth = mapOf("token" to token)
                transports = arrayOf("websocket")
                reconnection = true
                forceNew = true
            }
            // Every handler is attached before connect() below, so no event can arrive before a
            // listener for it exists.
            socket = IO.socket(URI.create(BASE), opts).apply {
                on(Socket.EVENT_CONNECT) { _connected.value = true; Log.d(TAG, "connected") }
                on(Socket.EVENT_DISCONNECT) { _connected.value = false; Log.d(TAG, "disconnected") }
                on(Socket.EVENT_CONNECT_ERROR) { args -> Log.w(TAG, "connect_error: ${args.firstOrNull()}") }

                // A payload with no parseable "message" object ends at the return, so neither the
                // flow nor the callback listeners see anything.
                on("msg:new") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        val msg = parseMessage(obj.optJSONObject("message")) ?: return@let
                        _messages.tryEmit(msg)
                        // Ошибка одного слушателя не мешает остальным.
                        for (listener in messageListeners) runCatching { listener(msg) }
                    }
                }
                // The server's answer to our own msg:send. The tempId echoes the one given to
                // sendMessage, so a pending local message can be matched; a missing tempId becomes
                // null. The message then goes to the messages flow as well, after the sent event.
                on("msg:sent") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        val msg = parseMessage(obj.optJSONObject("message")) ?: return@let
                        _sent.tryEmit(SentEvent(obj.optString("chatId"), obj.optString("tempId").takeIf { it.isNotBlank() }, msg))
                        _messages.tryEmit(msg)
                    }
                }
                // Blank entries are left out of messageIds: ["a", ""] gives ["a"]; a missing array
                // gives an empty list.
                on("msg:read") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        val ids = obj.optJSONArray("messageIds")?.let { arr ->
                            buildList { for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(::add) }
                        } ?: emptyList()
                        _reads.tryEmit(ReadEvent(obj.optString("chatId"), obj.optString("messageId").takeIf { it.isNotBlank() }, obj.optString("readerId"), ids))
                    }
                }
                // A payload without isTyping is read as typing started, since the default is true.
                on("msg:typing") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        _typing.tryEmit(
                            TypingEvent(
                                chatId = obj.optString("chatId"),
                                userId = obj.optString("userId"),
                                fullName = obj.optString("fullName"),
                                isTyping = obj.optBoolean("isTyping", true),
                            )
                        )
                    }
                }
                // A missing isOnline is read as offline.
                on("user:online") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        _presence.tryEmit(PresenceEvent(obj.optString("userId"), obj.optBoolean("isOnline", false)))
                    }
                }
                // parseReactions gives an empty map when "reactions" is missing, and the event is
                // still emitted.
                on("msg:reaction") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        val reactions = parseReactions(obj.optJSONObject("reactions"))
                        _reaction.tryEmit(ReactionEvent(obj.optString("chatId"), obj.optString("messageId"), reactions))
                    }
                }
                // The same DeleteEvent class is used for both delete events; which flow it goes to
                // and the forEveryone flag depend only on the event name: msg:delete goes to
                // deleted with false, msg:deleted goes to deletedForAll with true.
                on("msg:delete") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        _deleted.tryEmit(DeleteEvent(obj.optString("chatId"), obj.optString("messageId"), false))
                    }
                }
                on("msg:deleted") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        _deletedForAll.tryEmit(DeleteEvent(obj.optString("chatId"), obj.optString("messageId"), true))
                    }
                }
                on("msg:edited") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        _edited.tryEmit(EditEvent(
                            chatId = obj.optString("chatId"),
                            messageId = obj.optString("messageId"),
                            text = obj.optString("text"),
                            isEncrypted = obj.optBoolean("isEncrypted", false),
                            editedAt = obj.optString("editedAt").takeIf { it.isNotBlank() },
                        ))
                    }
                }
                // A payload without a "user" object is ignored; a parse failure is logged and
                // nothing is emitted.
                on("user:updated") { args ->
                    (args.firstOrNull() as? JSONObject)?.optJSONObject("user")?.let { u ->
                        runCatching {
                            _userUpdated.tryEmit(gson.fromJson(u.toString(), com.lanletro.messenger.data.model.User::class.java))
                        }.onFailure { Log.w(TAG, "parse user:updated failed", it) }
                    }
                }
                // Accepts either chatId or chat_id; when both are blank the event is dropped, even
                // if pins came with it.
                on("chat:pins_updated") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        val chatId = obj.optString("chatId").ifBlank { obj.optString("chat_id") }
                        val arr = obj.optJSONArray("pins")
                        val pins = arr?.let {
                            buildList {
                                // Each entry is parsed inside its own runCatching, so a broken
                                // entry is skipped and the rest of the list is kept.
                                for (i in 0 until it.length()) runCatching {
                                    val p = it.getJSONObject(i)
                                    if (p != null) add(gson.fromJson(p.toString(), PinnedItem::class.java))
                                }
                            }
                        } ?: emptyList()
                        if (chatId.isNotBlank()) _pinsUpdated.tryEmit(PinsEvent(chatId, pins))
                    }
                }
                on("call:incoming") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        // Звонящий приходит либо вложенным объектом from, либо плоскими полями.
                        val from = obj.optJSONObject("from")
                        _callIncoming.tryEmit(
                            IncomingCall(
                                callId = obj.optString("callId"),
                                fromUserId = from?.optString("id") ?: obj.optString("fromUserId"),
                                fromName = from?.optString("full_name") ?: obj.optString("fromName"),
                                fromAvatar = from?.optString("avatar_url"),
                                video = obj.optBoolean("video", false),
                            )
                        )
                    }
                }
                on("call:ringing") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        _callRinging.tryEmit(CallEvent(obj.optString("callId")))
                    }
                }
                on("call:accepted") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        _callAccepted.tryEmit(CallEvent(obj.optString("callId")))
                    }
                }
                on("call:declined") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        _callDeclined.tryEmit(CallEvent(obj.optString("callId"), obj.optString("reason").takeIf { it.isNotBlank() }))
                    }
                }
                on("call:ended") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        _callEnded.tryEmit(CallEvent(obj.optString("callId"), obj.optString("reason").takeIf { it.isNotBlank() }))
                    }
                }
                // A signal with no payload object is dropped.
                on("call:signal") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { obj ->
                        val payload = obj.optJSONObject("payload") ?: return@let
                        _callSignal.tryEmit(CallSignal(obj.optString("callId"), obj.optString("from"), payload))
                    }
                }
            }
            // Exceptions while building or opening the socket are caught and only logged, so a
            // failed connect leaves connected false and the caller is not told.
            socket?.connect()
        } catch (e: Throwable) {
            Log.e(TAG, "connect failed", e)
        }
    }

    private fun emitMessage(arg: Any) {
        val obj = arg as? JSONObject ?: return
        parseMessage(obj.optJSONObject("message"))?.let { _messages.tryEmit(it) }
    }

    /**
     * Returns null for a missing object or one Gson cannot map; failures are logged and the
     * calling handler drops the event.
     */
    private fun parseMessage(o: JSONObject?): Message? {
        if (o == null) return null
        return try {
            gson.fromJson(o.toString(), Message::class.java)
        } catch (e: Throwable) { Log.e(TAG, "parse message failed", e); null }
    }

    /**
     * Keeps the key order of the JSON object, since mutableMapOf keeps insertion order.
     * {"👍":["u1","u2"]} becomes 👍 → [u1, u2]; a key whose value is not an array maps to an empty
     * list.
     */
    private fun parseReactions(o: JSONObject?): Map<String, List<String>> {
        if (o == null) return emptyMap()
        val map = mutableMapOf<String, List<String>>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val emoji = keys.next()
            val arr = o.optJSONArray(emoji)
            val list = mutableListOf<String>()
            if (arr != null) for (i in 0 until arr.length()) list.add(arr.optString(i))
            map[emoji] = list
        }
        return map
    }

    /**
     * Only chatId and type are always sent. Each null argument is left out of the payload, and
     * isEncrypted is written only when true, so the server sees a missing flag and not false.
     */
    fun sendMessage(
        chatId: String, type: String,
        text: String? = null, mediaUrl: String? = null, mediaMeta: Map<String, Any?>? = null,
        latitude: Double? = null, longitude: Double? = null, replyTo: String? = null,
        tempId: String? = null, isEncrypted: Boolean = false, forwardedFromName: String? = null,
    ) {
        val payload = JSONObject().apply {
            put("chatId", chatId); put("type", type)
            text?.let { put("text", it) }
            mediaUrl?.let { put("mediaUrl", it) }
            // The map is wrapped with JSONObject(map), so its values must be types JSONObject can
            // hold.
            mediaMeta?.let { put("mediaMeta", JSONObject(it)) }
            latitude?.let { put("latitude", it) }
            longitude?.let { put("longitude", it) }
            replyTo?.let { put("replyTo", it) }
            tempId?.let { put("tempId", it) }
            forwardedFromName?.let { put("forwardedFromName", it) }
            if (isEncrypted) put("isEncrypted", true)
        }
        socket?.emit("msg:send", payload)
    }

    /**
     * Without messageId the payload carries only chatId.
     */
    fun sendRead(chatId: String, messageId: String? = null) { socket?.emit("msg:read", JSONObject().apply { put("chatId", chatId); messageId?.let { put("messageId", it) } }) }
    fun sendTyping(chatId: String, isTyping: Boolean) { socket?.emit("msg:typing", JSONObject().apply { put("chatId", chatId); put("isTyping", isTyping) }) }
    fun sendReaction(chatId: String, messageId: String, emoji: String) { socket?.emit("msg:reaction", JSONObject().apply { put("chatId", chatId); put("messageId", messageId); put("emoji", emoji) }) }
    /**
     * forEveryone is written only when true; otherwise the key is absent.
     */
    fun deleteMessage(chatId: String, messageId: String, forEveryone: Boolean = false) { socket?.emit("msg:delete", JSONObject().apply {
        put("chatId", chatId); put("messageId", messageId); if (forEveryone) put("forEveryone", true)
    }) }
    /**
     * The edited text is sent in full, and the encryption flag only when set, in the same way as
     * in sendMessage.
     */
    fun editMessage(chatId: String, messageId: String, text: String, isEncrypted: Boolean = false) { socket?.emit("msg:edit", JSONObject().apply {
        put("chatId", chatId); put("messageId", messageId); put("text", text);
        if (isEncrypted) put("isEncrypted", true)
    }) }
    /**
     * The callee is addressed by user id; the callId used by later call events comes from the
     * server.
     */
    fun callStart(calleeId: String, video: Boolean) { socket?.emit("call:start", JSONObject().apply { put("calleeId", calleeId); put("video", video) }) }
    /**
     * callerId is optional and left out when null.
     */
    fun callAccept(callId: String, callerId: String?) { socket?.emit("call:accept", JSONObject().apply { put("callId", callId); callerId?.let { put("callerId", it) } }) }
    /**
     * reason is optional, just as it is in the incoming call:declined handler.
     */
    fun callDecline(callId: String, reason: String? = null) { socket?.emit("call:decline", JSONObject().apply { put("callId", callId); reason?.let { put("reason", it) } }) }
    fun callEnd(callId: String) { socket?.emit("call:end", JSONObject().apply { put("callId", callId) }) }
    /** Отправляет на сервер диагностику этапа звонка. */
    fun callDiag(callId: String?, stage: String, detail: String? = null) { socket?.emit("call:diag", JSONObject().apply {
        // callId may be null for stages before a call id exists; stage is always sent.
        callId?.let { put("callId", it) }
        put("stage", stage)
        detail?.let { put("detail", it) }
    }) }
    /**
     * JSONObject.put declares JSONException, and it is passed on to the caller instead of being
     * caught here.
     */
    @Throws(JSONException::class)
    fun callSignal(callId: String, to: String?, payload: JSONObject) { socket?.emit("call:signal", JSONObject().apply {
        // Without a to field the payload names no single recipient.
        put("callId", callId); to?.let { put("to", it) }; put("payload", payload)
    }) }

    /**
     * off() removes every handler, including the one that clears connected, so the flag is reset
     * here by hand; errors from closing are swallowed.
     */
    fun disconnect() { runCatching { socket?.disconnect(); socket?.off() }; socket = null; _connected.value = false }

    /** Есть ли сейчас живое WS-соединение. */
    fun isConnected(): Boolean = runCatching { socket?.connected() == true }.getOrDefault(false)

    /** Шлёт presence-состояние, только если сокет подключён; ошибки глушатся. */
    fun sendPresence(online: Boolean) {
        // Unlike the other send methods, this one checks for a live connection first, so a
        // presence update sent while offline is skipped, not handed to the socket.
        runCatching {
            val s = socket ?: return@runCatching
            if (!s.connected()) return@runCatching
            s.emit("presence:state", org.json.JSONObject().put("online", online))
        }
    }

    /** Закрывает текущий сокет и подключается заново с [token]; пустой токен игнорируется. */
    fun reconnect(token: String) {
        // A blank token returns at once and leaves the current socket alone.
        if (token.isBlank()) return
        // Tears down as disconnect does; with socket null afterwards, the guard in connect always
        // passes and a fresh socket is built with the new token.
        runCatching { socket?.disconnect(); socket?.off() }
        socket = null
        _connected.value = false
        connect(token)
    }

    /**
     * BASE is the server address passed to IO.socket; TAG marks this class's log lines.
     */
    companion object {
        private const val TAG = "SocketClient"
        private val BASE: String get() = ServerHost.resolve("https://messenger.example")
    }
}
