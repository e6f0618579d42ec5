/*
 * Wraps the messenger server's REST interface and the shared socket client behind one class that
 * the rest of the app calls for sign-in, profile, chats, pins, messages and account deletion.
 * Every REST call moves to the IO dispatcher and reads the bearer token from prefs at the moment
 * of the call. Each sign-in path ends in persistAuth, which stores the session in prefs and then
 * connects the socket. Failures are turned into Result failures carrying a server error code, or
 * into empty, false or null fallbacks. Direct-chat text and files are encrypted with the peer's
 * public key, found on the chat, then in the prefs cache, then on the server.
 */
package com.lanletro.messenger.data.repo

import android.content.Context
import android.util.Log

import com.google.gson.JsonParser
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.AuthResponse
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.ChatInfoResponse
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.model.UploadResponse
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.remote.ArchiveAccountRequest
import com.lanletro.messenger.data.remote.AuthConfigResponse
import com.lanletro.messenger.data.remote.AuthMethods
import com.lanletro.messenger.data.remote.ConfirmEmailBody
import com.lanletro.messenger.data.remote.ConfirmPhoneBody
import com.lanletro.messenger.data.remote.CreateChatRequest
import com.lanletro.messenger.data.remote.DeleteMessageRequest
import com.lanletro.messenger.data.remote.EditMessageRequest
import com.lanletro.messenger.data.remote.LoginRequest
import com.lanletro.messenger.data.remote.MarkReadRequest
import com.lanletro.messenger.data.remote.MatchContactsRequest
import com.lanletro.messenger.data.remote.MessengerApi
import com.lanletro.messenger.data.remote.OAuthCodeBody
import com.lanletro.messenger.data.remote.OAuthLoginBody
import com.lanletro.messenger.data.remote.PatchChatRequest
import com.lanletro.messenger.data.remote.PinChatMessageRequest
import com.lanletro.messenger.data.remote.PinMessageRequest
import com.lanletro.messenger.data.remote.PinnedItem
import com.lanletro.messenger.data.remote.PresenceRequest
import com.lanletro.messenger.data.remote.ReactRequest
import com.lanletro.messenger.data.remote.RequestCodeBody
import com.lanletro.messenger.data.remote.RequestCodeResponse
import com.lanletro.messenger.data.remote.RequestEmailBody
import com.lanletro.messenger.data.remote.SendMessageRequest
import com.lanletro.messenger.data.remote.SocketClient
import com.lanletro.messenger.data.remote.UpdateProfileRequest
import com.lanletro.messenger.data.remote.UploadKeyRequest
import com.lanletro.messenger.data.remote.VerifyCodeBody
import com.lanletro.messenger.data.remote.VerifyEmailBody
import com.lanletro.messenger.data.remote.VerifyEmailFlashBody
import com.lanletro.messenger.data.remote.VerifyEmailResponse
import com.lanletro.messenger.util.Prefs

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.HttpException

class MessengerRepository(context: Context) {

    /**
     * Shared store for the session (token, user id, profile fields) and the peer key cache; every
     * request header and sign-in result goes through it.
     */
    val prefs = Prefs(context)
    /**
     * Each repository instance builds its own API client through MessengerApi.create().
     */
    internal val api: MessengerApi = MessengerApi.create()
    /** [SocketClient] из [com.lanletro.messenger.AppContainer]. */
    val socket: SocketClient get() = AppContainer.socket
    /** При true запросы чатов и сообщений помечаются как фоновые. */
    var backgroundPoll: Boolean = false
    private val appContext = context.applicationContext

    /**
     * Passed as the background flag to getChats and getMessages: "1" when backgroundPoll is set,
     * otherwise null.
     */
    private fun bgPoll(): String? = if (backgroundPoll) "1" else null

    /**
     * A getter, not a stored value, so the header always reflects the token most recently written
     * to prefs, including one just saved by persistAuth.
     */
    private val authHeader: String get() = "Bearer ${prefs.token ?: ""}"
    /**
     * Exposes the same computed header to other code in the module.
     */
    internal fun authHeader(): String = authHeader

    /* -------------------- AUTH -------------------- */

    /** Запрос кода на почту; пустой [phone] не передаётся. При ошибке — [OtpException]. */
    suspend fun requestEmail(email: String, mode: String = "code", phone: String? = null): Result<RequestCodeResponse> =
        withContext(Dispatchers.IO) {
            // A blank phone such as "  " becomes null, so it is not sent. Any failure is wrapped
            // in OtpException whose message is the code from apiErrorMessage.
            try { Result.success(api.requestEmail(RequestEmailBody(email, mode, phone?.ifBlank { null }))) }
            catch (t: Throwable) { Result.failure(OtpException(apiErrorMessage(t), t)) }
        }

    /**
     * Проверка кода с почты. Если в ответе есть token и user — сессия сохраняется.
     */
    suspend fun verifyEmail(
        email: String,
        code: String?,
        fullName: String? = null,
        phone: String? = null
    ): Result<VerifyEmailResponse> = withContext(Dispatchers.IO) {
        // A failure becomes an OtpException carrying the server error code, so callers can branch
        // on that code.
        try {
            val resp = api.verifyEmail(
                VerifyEmailBody(email, code, fullName, phone?.ifBlank { null })
            )
            // The session is saved only when both token and user are present. Otherwise the
            // response is returned as is and nothing is written to prefs.
            if (resp.token != null && resp.user != null) {
                persistAuth(AuthResponse(resp.token, resp.user))
            }
            Result.success(resp)
        } catch (t: Throwable) {
            Result.failure(OtpException(apiErrorMessage(t), t))
        }
    }

    /**
     * Unlike verifyEmail, the response here is always an AuthResponse, so the session is always
     * saved and the socket connected on success.
     */
    suspend fun verifyEmailFlash(
        email: String,
        code: String,
        phone: String? = null,
        fullName: String? = null
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            val r = api.verifyEmailFlash(
                VerifyEmailFlashBody(email, code, phone?.ifBlank { null }, fullName)
            )
            persistAuth(r)
            Result.success(r)
        } catch (t: Throwable) {
            Result.failure(OtpException(apiErrorMessage(t), t))
        }
    }

    /**
     * OAuth-вход: [accessToken] провайдера [provider] обменивается на сессию.
     */
    suspend fun oauthLogin(provider: String, accessToken: String): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                // The provider token is sent unchanged. On success the returned session replaces
                // the one in prefs before the result is returned.
                val r = api.oauthLogin(OAuthLoginBody(provider, accessToken))
                persistAuth(r)
                Result.success(r)
            } catch (t: Throwable) {
                Result.failure(OtpException(apiErrorMessage(t), t))
            }
        }

    /**
     * Вход по OAuth-коду: пустые [codeVerifier] и [deviceId] не передаются.
     */
    suspend fun oauthLoginCode(
        provider: String,
        code: String,
        codeVerifier: String = "",
        deviceId: String = ""
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        // Blank codeVerifier or deviceId values (the defaults are "") are sent as null, so the
        // server sees them as absent rather than empty.
        try {
            val r = api.oauthLoginCode(
                OAuthCodeBody(
                    provider,
                    code,
                    codeVerifier.ifBlank { null },
                    deviceId.ifBlank { null }
                )
            )
            persistAuth(r)
            Result.success(r)
        } catch (t: Throwable) {
            Result.failure(OtpException(apiErrorMessage(t), t))
        }
    }

    /** Сохранить сессию и поднять WS. Общий хвост для phone-/email-/oauth-входа. */
    internal fun persistAuth(r: AuthResponse) {
        // Prefs are written before socket.connect, so any code that reads prefs after the
        // connection starts already sees the new user.
        prefs.token = r.token
        prefs.userId = r.user.id
        prefs.phone = r.user.phone
        prefs.fullName = r.user.fullName
        prefs.avatarUrl = r.user.avatarUrl
        // about is only overwritten when the server sends one. A null keeps the value stored
        // earlier, while phone, name, avatar and username are always replaced, even with null.
        r.user.about?.let { prefs.about = it }
        prefs.username = r.user.username
        // The socket is connected with the token from the response rather than the one read back
        // from prefs.
        socket.connect(r.token)
    }

    /**
     * Код ошибки из поля "error" тела ответа; иначе "http_N" или сообщение исключения.
     */
    private fun apiErrorMessage(t: Throwable): String {
        // Example: an HTTP 400 with body {"error":"bad_code"} yields "bad_code". An empty body, a
        // body without "error", or one that is not a JSON object yields "http_400". Any other
        // throwable yields its message, or "network_error" when it has none.
        if (t is HttpException) {
            runCatching {
                val raw = t.response()?.errorBody()?.string()
                if (raw != null && raw.isNotBlank()) {
                    // runCatching swallows JSON parse errors. The return inside it leaves
                    // apiErrorMessage directly, because runCatching is inline.
                    val err = JsonParser.parseString(raw).asJsonObject.get("error")?.asString
                    if (err != null) return err
                }
            }
            // Reached when reading or parsing the error body failed or produced no "error" string.
            return "http_${t.code()}"
        }
        return t.message ?: "network_error"
    }

    /** Запрос OTP-кода на телефон. При ошибке — [OtpException]. */
    suspend fun requestCode(phone: String, method: String = "sms"): Result<RequestCodeResponse> =
        withContext(Dispatchers.IO) {
            try {
                // method defaults to "sms". The request body holds only the phone and the method.
                Result.success(api.requestCode(RequestCodeBody(phone, method)))
            } catch (t: Throwable) {
                Result.failure(OtpException(apiErrorMessage(t), t))
            }
        }

    /**
     * Вход по телефону. Сохраняет токен+пользователя в prefs и поднимает сокет.
     */
    suspend fun login(phone: String, fullName: String, avatarUrl: String? = null): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            // Same flow as verifyCode, but the request carries the full name and an optional
            // avatar URL instead of a code.
            try {
                val r = api.login(LoginRequest(phone, fullName, avatarUrl))
                persistAuth(r)
                Result.success(r)
            } catch (t: Throwable) {
                // Unlike the other sign-in calls, the original throwable is returned without
                // OtpException or an error code.
                Result.failure(t)
            }
        }

    /**
     * The failure is logged with the stack trace before being wrapped, so the raw cause is visible
     * in logcat even though callers only see the code.
     */
    suspend fun verifyCode(
        phone: String,
        code: String,
        fullName: String? = null
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            val resp = api.verifyCode(VerifyCodeBody(phone, code, fullName))
            persistAuth(resp)
            Result.success(resp)
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "verifyCode failed", t)
            Result.failure(OtpException(apiErrorMessage(t), t))
        }
    }

    /**
     * Never throws: any failure returns a default AuthMethods(), so callers cannot tell a network
     * error from an empty config.
     */
    suspend fun authConfig(): AuthMethods = withContext(Dispatchers.IO) {
        try { api.authConfig().methods } catch (_: Throwable) { AuthMethods() }
    }

    /**
     * Same as authConfig, but returns the whole response, and a default AuthConfigResponse() on
     * any failure.
     */
    suspend fun authConfigFull(): AuthConfigResponse = withContext(Dispatchers.IO) {
        try { api.authConfig() } catch (_: Throwable) { AuthConfigResponse() }
    }

    /** Поиск пользователей. */
    suspend fun searchUsers(query: String): List<User> = withContext(Dispatchers.IO) {
        // Errors are logged and become an empty list, the same result as a search with no matches.
        try { api.searchUsers(authHeader, query).results } catch (t: Throwable) {
            android.util.Log.e(TAG, "search failed", t); emptyList()
        }
    }

    /**
     * The phone list is sent in a single request. A failure gives an empty list, the same as no
     * matches.
     */
    suspend fun matchContacts(phones: List<String>): List<User> = withContext(Dispatchers.IO) {
        try { api.matchContacts(authHeader, MatchContactsRequest(phones)).results }
        catch (t: Throwable) { android.util.Log.e(TAG, "contacts match failed", t); emptyList() }
    }

    /**
     * null means the request failed. It is not written to prefs, unlike refreshMe.
     */
    suspend fun getUserProfile(userId: String): User? = withContext(Dispatchers.IO) {
        try { api.getUser(authHeader, userId).user } catch (t: Throwable) {
            android.util.Log.e(TAG, "get user profile failed", t); null
        }
    }

    /**
     * Returns the whole info response, or null after logging any failure.
     */
    suspend fun getChatInfo(chatId: String): ChatInfoResponse? = withContext(Dispatchers.IO) {
        try { api.getChatInfo(authHeader, chatId) } catch (t: Throwable) {
            android.util.Log.e(TAG, "get chat info failed", t); null
        }
    }

    /**
     * Returns the server's ok flag. Exceptions also yield false, so false covers both a refusal
     * and a network error.
     */
    suspend fun deleteChat(chatId: String): Boolean = withContext(Dispatchers.IO) {
        try { api.deleteChat(authHeader, chatId).ok } catch (t: Throwable) {
            android.util.Log.e(TAG, "delete chat failed", t); false
        }
    }

    /** Статус присутствия на сервере. */
    suspend fun setPresence(online: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Errors and a false ok both come back as false.
        try { api.setPresence(authHeader, PresenceRequest(online)).ok } catch (t: Throwable) {
            android.util.Log.e(TAG, "presence failed", t); false
        }
    }

    /* -------------------- CHATS -------------------- */

    /**
     * Список чатов; при [backgroundPoll] запрос помечается как фоновый.
     */
    suspend fun getChats(): List<Chat> = withContext(Dispatchers.IO) {
        // Errors give an empty list, so a failed poll looks the same as having no chats.
        try { api.getChats(authHeader, bgPoll()).chats } catch (t: Throwable) {
            android.util.Log.e(TAG, "chats failed", t); emptyList()
        }
    }

    /**
     * Подтягивает актуальный профиль с сервера и обновляет prefs. Возвращает
     * свежего [User] или null при ошибке.
     */
    suspend fun refreshMe(): User? = withContext(Dispatchers.IO) {
        // Phone and userId are not touched here. Only the name, username, avatar and, when
        // non-null, about are refreshed.
        try {
            val u = api.getProfile(authHeader).user
            prefs.fullName = u.fullName
            prefs.username = u.username
            prefs.avatarUrl = u.avatarUrl
            // A null about leaves the stored value in place, the same rule as persistAuth.
            u.about?.let { prefs.about = it }
            u
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "refreshMe failed", t)
            null
        }
    }

    /**
     * Подтверждение телефона кодом. На успехе возвращает обновлённого [User]
     * из ответа сервера, но НЕ пишет его во [prefs] сам.
     */
    suspend fun confirmPhone(phone: String, code: String): Result<User> =
        withContext(Dispatchers.IO) {
            try {
                // Errors are wrapped in IllegalStateException whose message is the server code
                // from apiErrorMessage.
                Result.success(api.confirmPhone(authHeader, ConfirmPhoneBody(phone, code)).user)
            } catch (t: Throwable) {
                Result.failure(IllegalStateException(apiErrorMessage(t), t))
            }
        }

    /**
     * Same contract as confirmPhone: the returned User is not stored in prefs here, and the
     * failure message is the server code.
     */
    suspend fun confirmEmail(email: String, code: String): Result<User> =
        withContext(Dispatchers.IO) {
            try {
                Result.success(api.confirmEmail(authHeader, ConfirmEmailBody(email, code)).user)
            } catch (t: Throwable) {
                Result.failure(IllegalStateException(apiErrorMessage(t), t))
            }
        }

    /**
     * The server's updated User is returned without being written to prefs. Errors carry the
     * server code as the message.
     */
    suspend fun unlinkOAuth(provider: String): Result<User> =
        withContext(Dispatchers.IO) {
            try {
                Result.success(api.unlinkOAuth(authHeader, provider).user)
            } catch (t: Throwable) {
                Result.failure(IllegalStateException(apiErrorMessage(t), t))
            }
        }

    /**
     * Asks the server for the saved chat's id. null means the request failed or the response had
     * no id.
     */
    suspend fun getSavedChatId(): String? = withContext(Dispatchers.IO) {
        try { api.getSavedChat(authHeader).chatId } catch (t: Throwable) {
            android.util.Log.e(TAG, "saved chat failed", t); null
        }
    }

    /**
     * messageId may be null and is forwarded as null in PinMessageRequest. The result is the
     * server's ok flag, or false on error.
     */
    suspend fun pinMessage(chatId: String, messageId: String?): Boolean = withContext(Dispatchers.IO) {
        try { api.pinMessage(authHeader, chatId, PinMessageRequest(messageId)).ok } catch (t: Throwable) {
            android.util.Log.e(TAG, "pin message failed", t); false
        }
    }

    /**
     * An error gives an empty list, so it cannot be told apart from a chat with no pins.
     */
    suspend fun getPins(chatId: String): List<PinnedItem> = withContext(Dispatchers.IO) {
        try { api.getPins(authHeader, chatId).pins } catch (t: Throwable) {
            android.util.Log.e(TAG, "get pins failed", t); emptyList()
        }
    }

    /**
     * Серверное закрепление. Возвращает актуальный список закреплённых
     * или null при ошибке.
     */
    suspend fun pinChatMessage(chatId: String, messageId: String): List<PinnedItem>? =
        withContext(Dispatchers.IO) {
            // null signals failure, while an empty list is a valid result, for example after the
            // last pin is removed.
            try { api.pinChatMessage(authHeader, chatId, PinChatMessageRequest(messageId)).pins }
            catch (t: Throwable) { android.util.Log.e(TAG, "pin chat message failed", t); null }
        }

    suspend fun unpinChatMessage(chatId: String, messageId: String): List<PinnedItem>? =
        withContext(Dispatchers.IO) {
            try { api.unpinChatMessage(authHeader, chatId, messageId).pins }
            catch (t: Throwable) { android.util.Log.e(TAG, "unpin chat message failed", t); null }
        }

    suspend fun unpinAllChatMessages(chatId: String): List<PinnedItem>? =
        withContext(Dispatchers.IO) {
            try { api.unpinAllChatMessages(authHeader, chatId).pins }
            catch (t: Throwable) { android.util.Log.e(TAG, "unpin all failed", t); null }
        }

    /**
     * A direct chat is created with type "direct" and the peer id only. The group and channel
     * variants below send a title and member ids instead.
     */
    suspend fun createDirectChat(peerId: String): String? = withContext(Dispatchers.IO) {
        try { api.createChat(authHeader, CreateChatRequest(type = "direct", peerId = peerId)).chatId } catch (t: Throwable) {
            android.util.Log.e(TAG, "create direct failed", t); null
        }
    }

    /**
     * Returns the new chat id, or null after logging a failure.
     */
    suspend fun createGroupChat(title: String, userIds: List<String>): String? = withContext(Dispatchers.IO) {
        try { api.createChat(authHeader, CreateChatRequest(type = "group", title = title, userIds = userIds)).chatId } catch (t: Throwable) {
            android.util.Log.e(TAG, "create group failed", t); null
        }
    }

    /**
     * Same request as createGroupChat, with type "channel".
     */
    suspend fun createChannelChat(title: String, userIds: List<String>): String? = withContext(Dispatchers.IO) {
        try { api.createChat(authHeader, CreateChatRequest(type = "channel", title = title, userIds = userIds)).chatId } catch (t: Throwable) {
            android.util.Log.e(TAG, "create channel failed", t); null
        }
    }

    /**
     * История сообщений (пагинация по `before`), до 50 за запрос; [silent] не отмечает чат прочитанным.
     */
    suspend fun getMessages(
        chatId: String,
        before: String? = null,
        silent: Boolean = false
    ): List<Message> =
        withContext(Dispatchers.IO) {
            // The page size is fixed at 50. Pass the oldest loaded message as before to get the
            // previous page. An error gives an empty list, which looks like the start of history.
            try { api.getMessages(authHeader, chatId, 50, before, silent, bgPoll()).messages } catch (t: Throwable) {
                android.util.Log.e(TAG, "messages failed", t); emptyList()
            }
        }

    /** Загрузка файла; возвращает полный ответ сервера или null при ошибке. */
    suspend fun uploadFull(file: File, mime: String): UploadResponse? =
        withContext(Dispatchers.IO) { uploadFullRequest(file, mime) }

    /* -------------------- SOCKET -------------------- */

    fun isSocketConnected(): Boolean = socket.connected.value

    /* -------------------- E2EE -------------------- */

    /** Публикует публичный ключ устройства на сервер. */
    suspend fun registerPublicKey(): Boolean = withContext(Dispatchers.IO) {
        // ensureKeys runs before the request, so its result is what gets uploaded, and the same
        // value fills both fields of UploadKeyRequest. Any throw, from key setup or the network,
        // gives false.
        try {
            val key = AppContainer.crypto.ensureKeys()
            api.savePublicKey(authHeader, UploadKeyRequest(key, key)).ok
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "register key failed", t); false
        }
    }

    /** Получает чужой публичный ключ. null — не опубликован или ошибка. */
    suspend fun fetchUserKey(userId: String): String? = withContext(Dispatchers.IO) {
        // Any error is turned into null by runCatching, the same as a key that is not published.
        // The result is not cached here; ensurePeerKey and decryptForChat do that.
        runCatching { api.getUserKey(authHeader, userId).publicKey }.getOrNull()
    }

    /** Ключ собеседника direct-чата: из чата → из кэша → с сервера. */
    suspend fun ensurePeerKey(chat: Chat): String? {
        // Only direct chats have a single peer whose key can be used. Groups and channels always
        // get null.
        if (chat.type != "direct") return null
        val peer = chat.peers.firstOrNull() ?: return null
        // A key present on the chat is written to the cache before being returned, so peerKeyFor
        // can later find it without the chat object.
        peer.publicKey?.takeIf { it.isNotBlank() }?.let {
            prefs.cachePeerKey(peer.id, it); return it
        }
        // Cache hit: returned without a network call. Blank cached values are treated as missing.
        prefs.cachedPeerKey(peer.id)?.takeIf { it.isNotBlank() }?.let { return it }
        val fetched = fetchUserKey(peer.id)
        // Only a non-blank fetched key is cached. A blank string is still returned to the caller
        // as fetched.
        if (!fetched.isNullOrBlank()) prefs.cachePeerKey(peer.id, fetched)
        return fetched
    }

    /**
     * Шифрует текст для direct-чата ключом собеседника. Возвращает (текст, isE2EE:Boolean).
     * Нет ключа/не получилось — отправляем plaintext.
     */
    suspend fun encryptForChat(
        chat: Chat,
        text: String
    ): Pair<String, Boolean> {
        // Non-direct chats, and direct chats with no peer key, send plaintext. The Boolean tells
        // sendText whether to flag the message as encrypted.
        if (chat.type != "direct") return text to false
        val peerKey = ensurePeerKey(chat) ?: return text to false
        return try {
            // An exception from encryption falls back to plaintext with false rather than failing
            // the send.
            AppContainer.crypto.encryptMessage(text, peerKey) to true
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "encrypt failed, sending plaintext", t); text to false
        }
    }

    /**
     * E2EE для файлов в direct-чатах. Возвращает (файл, маркер, mime) или null —
     * тогда файл загружается как есть (не direct, «Избранное», нет ключа, ошибка шифрования).
     */
    suspend fun encryptFileForChat(
        chat: Chat,
        file: File
    ): Triple<File, String, String>? {
        // Saved chats are excluded even when their type is "direct". null tells the caller to
        // upload the original file.
        if (chat.type != "direct" || chat.isSavedChat) return null
        val peerKey = ensurePeerKey(chat) ?: return null
        return try {
            val enc = AppContainer.crypto.encryptFileForPeer(file, peerKey)
            // The encrypted file is always labelled application/octet-stream, whatever the
            // original MIME type. The marker comes from the crypto layer unchanged.
            Triple(enc.file, enc.marker, "application/octet-stream")
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "encrypt file failed, uploading raw", t); null
        }
    }

    /**
     * Ключ собеседника direct-чата: из чата → из кэша, без сетевого запроса.
     */
    fun peerKeyFor(chat: Chat?): String? {
        // For a null chat, null != "direct" is true, so it returns early. After this check the
        // compiler treats chat as non-null.
        if (chat?.type != "direct") return null
        val peer = chat.peers.firstOrNull() ?: return null
        peer.publicKey?.takeIf { it.isNotBlank() }?.let { return it }
        return prefs.cachedPeerKey(peer.id)?.takeIf { it.isNotBlank() }
    }

    /**
     * Messages without the E2EE text flag are returned unchanged. Decrypted or placeholder text is
     * put into a copy, so the original message is left as it was.
     */
    suspend fun decryptForChat(chat: Chat?, msg: Message): Message {
        if (!msg.isE2eeText) return msg
        val myId = prefs.userId
        // Собеседник: первый peer чата, иначе отправитель чужого сообщения.
        val peerId = chat?.peers?.firstOrNull()?.id
            ?: if (!myId.isNullOrBlank() && msg.senderId != myId) msg.senderId else null
        // Example: with no chat, a message sent by the current user gives a null peerId. The
        // message is then returned still encrypted, without the placeholder.
        if (peerId.isNullOrBlank()) return msg
        // The cache is tried before the network. A fetched key is stored only if it is non-blank.
        val peerKey = prefs.cachedPeerKey(peerId)?.takeIf { it.isNotBlank() }
            ?: fetchUserKey(peerId)?.also { if (it.isNotBlank()) prefs.cachePeerKey(peerId, it) }
        if (!peerKey.isNullOrBlank()) {
            // A null text is decrypted as "". Errors from decryptMessage are not caught here and
            // reach the caller.
            return msg.copy(text = AppContainer.crypto.decryptMessage(msg.text ?: "", peerKey))
        }
        // Reached when no usable key is found in the cache or on the server. The returned copy's
        // text is replaced with a fixed lock notice.
        return msg.copy(text = "🔒 Сообщение зашифровано (нет ключа собеседника)")
    }

    /** Отправка текста через сокет. */
    fun sendText(chatId: String, text: String, replyTo: String? = null, isEncrypted: Boolean = false, forwardedFromName: String? = null) {
        // The temporary id is "t" followed by the current epoch milliseconds, for example 1234
        // gives "t1234".
        val tempId = "t" + System.currentTimeMillis()
        socket.sendMessage(chatId, "text", text = text, replyTo = replyTo, tempId = tempId, isEncrypted = isEncrypted, forwardedFromName = forwardedFromName)
    }

    /** Универсальная отправка через сокет (для медиа и геолока). */
    fun sendMessageRaw(
        chatId: String,
        type: String,
        text: String?,
        mediaUrl: String?,
        mediaMeta: Map<String, Any?>?,
        latitude: Double?,
        longitude: Double?,
        replyTo: String?,
        isEncrypted: Boolean,
        tempId: String? = null,
        forwardedFromName: String? = null
    ) {
        // When tempId is null, one is built the same way as in sendText. All arguments are passed
        // by position, so their order must match sendMessage.
        socket.sendMessage(chatId, type, text, mediaUrl, mediaMeta, latitude, longitude, replyTo, tempId ?: ("t" + System.currentTimeMillis()), isEncrypted, forwardedFromName)
    }

    /**
     * Unlike sendText and sendMessageRaw, no tempId is generated here or in sendVoice and
     * sendLocation.
     */
    fun sendImage(chatId: String, url: String, replyTo: String? = null, forwardedFromName: String? = null) {
        socket.sendMessage(chatId, "image", mediaUrl = url, replyTo = replyTo, forwardedFromName = forwardedFromName)
    }

    fun sendVoice(chatId: String, url: String, replyTo: String? = null, forwardedFromName: String? = null) {
        socket.sendMessage(chatId, "voice", mediaUrl = url, replyTo = replyTo, forwardedFromName = forwardedFromName)
    }

    fun sendLocation(chatId: String, lat: Double, lon: Double, forwardedFromName: String? = null) {
        // Location messages carry only coordinates, with no replyTo or text.
        socket.sendMessage(chatId, "location", latitude = lat, longitude = lon, forwardedFromName = forwardedFromName)
    }

    /**
     * Socket only: nothing is sent over REST, and no result is reported back. markReadRest is the
     * REST alternative.
     */
    fun markRead(chatId: String, messageId: String? = null) {
        socket.sendRead(chatId, messageId)
    }

    /** Отметка о прочтении через REST; false при ошибке. */
    suspend fun markReadRest(chatId: String, messageId: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            // Returns the server's ok flag, or false after logging an exception.
            try { api.markRead(authHeader, chatId, MarkReadRequest(messageId)).ok } catch (t: Throwable) {
                android.util.Log.e(TAG, "markReadRest failed", t); false
            }
        }

    fun sendTyping(chatId: String, isTyping: Boolean) {
        socket.sendTyping(chatId, isTyping)
    }

    /* -------------------- REST-ACTIONS (без обязательного сокета) -------------------- */

    /** Реакция: через сокет, а если оффлайн — через REST. */
    fun sendReaction(chatId: String, messageId: String, emoji: String) {
        // The route is chosen from the connection state at call time. The REST call runs in a new
        // IO scope, and its failure is only logged, so callers get no result.
        if (socket.connected.value) socket.sendReaction(chatId, messageId, emoji)
        else CoroutineScope(Dispatchers.IO).launch {
            runCatching { api.reactMessage(authHeader, messageId, ReactRequest(chatId, emoji)) }
                .onFailure { android.util.Log.e(TAG, "react REST failed", it) }
        }
    }

    /** Удаление сообщения: сокет, либо REST при оффлайне. */
    fun deleteMessage(chatId: String, messageId: String, forEveryone: Boolean = false) {
        // Same socket-or-REST choice as sendReaction. forEveryone is passed on unchanged in both
        // routes.
        if (socket.connected.value) socket.deleteMessage(chatId, messageId, forEveryone)
        else CoroutineScope(Dispatchers.IO).launch {
            runCatching { api.deleteMessage(authHeader, messageId, DeleteMessageRequest(chatId, forEveryone)) }
                .onFailure { android.util.Log.e(TAG, "delete REST failed", it) }
        }
    }

    /** Редактирование: сокет, либо REST при оффлайне. */
    fun editMessage(chatId: String, messageId: String, text: String, isEncrypted: Boolean = false) {
        // The isEncrypted flag must match the text being sent, because both routes pass it on as
        // given.
        if (socket.connected.value) socket.editMessage(chatId, messageId, text, isEncrypted)
        else CoroutineScope(Dispatchers.IO).launch {
            runCatching { api.editMessage(authHeader, messageId, EditMessageRequest(chatId, text, isEncrypted)) }
                .onFailure { android.util.Log.e(TAG, "edit REST failed", it) }
        }
    }

    /* -------------------- LOGOUT -------------------- */

    fun logout() {
        // The socket is closed before the prefs session is cleared.
        socket.disconnect()
        prefs.logout()
    }

    /**
     * «Удалить аккаунт»: снимок профиля (телефон, имя, «О себе», @login, call_log,
     * e2ee_public_key) отправляется на сервер. После успеха — сброс ключей и logout.
     */
    suspend fun archiveAndDeleteAccount(): Boolean = withContext(Dispatchers.IO) {
        try {
            // The snapshot is built from prefs and the crypto layer. call_log comes from
            // prefs.callLog(), and the public key from publicKeyBase64().
            val snapshot: Map<String, Any?> = mapOf(
                "phone" to prefs.phone,
                "user_id" to prefs.userId,
                "full_name" to prefs.fullName,
                "about" to prefs.about,
                "username" to prefs.username,
                "call_log" to prefs.callLog(),
                "e2ee_public_key" to AppContainer.crypto.publicKeyBase64()
            )
            val r = api.archiveAccount(
                authHeader,
                ArchiveAccountRequest(clientData = snapshot)
            )
            // Local cleanup runs only when the server reports ok. On false the session and keys
            // stay, and false is returned.
            if (r.ok) {
                // A failure in crypto.reset is swallowed, so prefs.logout still runs.
                runCatching { AppContainer.crypto.reset() }
                prefs.logout()
            }
            r.ok
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "archiveAndDeleteAccount failed", t); false
        }
    }

    companion object {
        /**
         * Log tag used by every failure log in this class.
         */
        private const val TAG = "MessengerRepository"
    }
}
