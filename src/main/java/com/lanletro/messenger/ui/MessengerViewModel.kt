/*
 * Holds the messenger screen state as read-only StateFlows, each backed by a mutable flow that
 * only this class, or same-module code for the internal ones, can write. It takes the shared
 * MessengerRepository from AppContainer, and at construction takes the login flag from its
 * prefs and the key state from AppContainer.crypto. If the stored prefs say the user is logged in,
 * init connects the socket with the saved token, calls collectRealtime and backfillSearchIndex,
 * and registers the public key before refreshing the E2EE state. The auth section tracks OTP
 * progress, the chosen sign-in method and the provider config filled by loadAuthMethods.
 */
package com.lanletro.messenger.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.remote.AuthMethods
import com.lanletro.messenger.data.remote.PinnedItem
import com.lanletro.messenger.data.remote.ServerHost
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.data.repo.OtpException
import com.lanletro.messenger.data.repo.patchChat
import com.lanletro.messenger.data.repo.sendMessageRest
import com.lanletro.messenger.data.repo.updateProfile
import com.lanletro.messenger.data.repo.upload
import com.lanletro.messenger.ui.chat.PeerMedia
import com.lanletro.messenger.util.Pkce
import com.lanletro.messenger.util.TimeUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single ViewModel holding app-wide state.
 * Високорівнева обгортка над [MessengerRepository].
 */
class MessengerViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Shared repository taken from AppContainer; every coroutine in this class goes through it.
     */
    val repo: MessengerRepository = AppContainer.repository

    /**
     * Internal rather than private, so other code in the module can write it; chats exposes the
     * same flow typed as read-only.
     */
    internal val _chats = MutableStateFlow<List<Chat>>(emptyList())
    val chats: StateFlow<List<Chat>> = _chats
    private val _searchResults = MutableStateFlow<List<User>>(emptyList())
    val searchResults: StateFlow<List<User>> = _searchResults
    private val _contacts = MutableStateFlow<List<User>>(emptyList())
    val contacts: StateFlow<List<User>> = _contacts
    private val _contactsBusy = MutableStateFlow(false)
    val contactsBusy: StateFlow<Boolean> = _contactsBusy
    internal val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    val currentMessages: StateFlow<List<Message>> = _currentMessages
    private val _loadingOlder = MutableStateFlow(false)
    val loadingOlder: StateFlow<Boolean> = _loadingOlder
    /**
     * Starts true, before any page of older messages has been fetched.
     */
    private val _hasMoreOlder = MutableStateFlow(true)
    val hasMoreOlder: StateFlow<Boolean> = _hasMoreOlder
    internal val _activeChatId = MutableStateFlow<String?>(null)
    val activeChatId: StateFlow<String?> = _activeChatId
    /**
     * Stays set until consumePendingMessage clears it to null.
     */
    private val _pendingMessage = MutableStateFlow<Pair<String, String>?>(null)
    val pendingMessage: StateFlow<Pair<String, String>?> = _pendingMessage
    internal val _pins = MutableStateFlow<List<PinnedItem>>(emptyList())
    val pins: StateFlow<List<PinnedItem>> = _pins
    internal val _typingUserId = MutableStateFlow<String?>(null)
    val typingUserId: StateFlow<String?> = _typingUserId
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    internal val _profileTick = MutableStateFlow(0)
    val profileTick: StateFlow<Int> = _profileTick
    private val _me = MutableStateFlow<User?>(null)
    val me: StateFlow<User?> = _me
    /** Id of the signed-in user: the loaded profile's, else the one stored in prefs. */
    val myId: StateFlow<String?> = _me.map { it?.id ?: repo.prefs.userId }.stateIn(viewModelScope, SharingStarted.Eagerly, repo.prefs.userId)
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    // ===== Auth =====
    private val _isAuth = MutableStateFlow(repo.prefs.isLoggedIn)
    /**
     * Seeded once from prefs.isLoggedIn at construction; later prefs changes do not reach it
     * unless the flow is written.
     */
    val isAuth: StateFlow<Boolean> = _isAuth

    private val _otpStep = MutableStateFlow(OtpStep.PHONE)
    val otpStep: StateFlow<OtpStep> = _otpStep
    private val _otpPhone = MutableStateFlow("")
    val otpPhone: StateFlow<String> = _otpPhone
    private val _otpIsNew = MutableStateFlow(false)
    val otpIsNew: StateFlow<Boolean> = _otpIsNew
    private val _otpError = MutableStateFlow<String?>(null)
    val otpError: StateFlow<String?> = _otpError
    /** Канал доставки кода. */
    private val _otpMethod = MutableStateFlow("sms")
    val otpMethod: StateFlow<String> = _otpMethod

    // Выбранный способ входа.
    private val _authMethod = MutableStateFlow("sms")
    val authMethod: StateFlow<String> = _authMethod
    /**
     * Clears the OTP error first, so an error from the previous method is not shown under the
     * newly selected one.
     */
    fun setAuthMethod(m: String) { _otpError.value = null; _authMethod.value = m }

    // Доступные способы входа и client_id провайдеров.
    private val _authMethods = MutableStateFlow(AuthMethods())
    val authMethods: StateFlow<AuthMethods> = _authMethods
    private val _vkClientId = MutableStateFlow("")
    val vkClientId: StateFlow<String> = _vkClientId
    private val _yandexClientId = MutableStateFlow("")
    val yandexClientId: StateFlow<String> = _yandexClientId

    /**
     * Fetches the config in viewModelScope; runCatching swallows any failure, which leaves the
     * default AuthMethods() and empty client ids in place.
     */
    fun loadAuthMethods() {
        viewModelScope.launch {
            // Ошибки загрузки конфигурации игнорируются.
            runCatching {
                // The three flows are written only after authConfigFull returns, so a failed fetch
                // changes none of them.
                val c = repo.authConfigFull()
                _authMethods.value = c.methods
                _vkClientId.value = c.vkClientId
                _yandexClientId.value = c.yandexClientId
            }
        }
    }

    private val _oauthAuthorizeUrl = MutableStateFlow<String?>(null)
    val oauthAuthorizeUrl: StateFlow<String?> = _oauthAuthorizeUrl

    /**
     * Plain fields rather than flows, so the UI cannot observe them; all three start empty.
     */
    private var _vkCodeVerifier = ""
    private var _vkDeviceId = ""
    private var _vkState = ""

    private val _otpEmail = MutableStateFlow("")
    val otpEmail: StateFlow<String> = _otpEmail
    private val _otpEmailPhone = MutableStateFlow("")
    val otpEmailPhone: StateFlow<String> = _otpEmailPhone

    // ===== E2EE =====
    private val _e2eeActive = MutableStateFlow(AppContainer.crypto.hasKeys())
    val e2eeActive: StateFlow<Boolean> = _e2eeActive
    private val _keyFingerprint = MutableStateFlow<String?>(AppContainer.crypto.keyFingerprint())
    val keyFingerprint: StateFlow<String?> = _keyFingerprint
    private val _peerProfile = MutableStateFlow<User?>(null)
    val peerProfile: StateFlow<User?> = _peerProfile
    private val _groupMembers = MutableStateFlow<List<User>>(emptyList())
    val groupMembers: StateFlow<List<User>> = _groupMembers

    /**
     * Set by the first collectRealtime, so later sign-ins do not collect every stream again.
     * Declared before init, which may already call collectRealtime.
     */
    private var realtimeStarted = false

    init {
        if (repo.prefs.isLoggedIn) {
            // The socket is connected only when a token is stored; a logged-in flag with a null
            // token skips it.
            repo.prefs.token?.let { repo.socket.connect(it) }
            collectRealtime()
            backfillSearchIndex()
            viewModelScope.launch {
                // refreshE2eeState runs again after registerPublicKey returns, so the flows
                // reflect the keys after registration as well as before it.
                repo.registerPublicKey()
                refreshE2eeState()
            }
            // This call is not inside the coroutine, so it does not wait for registerPublicKey.
            refreshE2eeState()
        }
    }

    /**
     * Setting null means a collector sees the pending pair once instead of acting on it again.
     */
    fun consumePendingMessage() { _pendingMessage.value = null }

    /** Loads the chat's messages unless that chat is already the open one (openChat loaded it). */
    fun loadMessages(chatId: String) { if (_activeChatId.value != chatId) openChat(chatId) }

    companion object {
        private const val TAG = "MessengerViewModel"
    }

    // ── Email OTP ──

    fun requestEmailOtp(email: String, mode: String = "code", phone: String = "") {
        viewModelScope.launch {
            _busy.value = true
            _otpError.value = null
            _otpMethod.value = "email"
            val r = repo.requestEmail(email, mode, phone)
            _busy.value = false
            r.onSuccess {
                    _otpEmail.value = email; _otpEmailPhone.value = phone
                    _otpIsNew.value = it.isNewUser; _otpStep.value = OtpStep.CODE
                }
                .onFailure { _otpError.value = otpErrorText(it) }
        }
    }

    /** Старт OAuth: готовит [oauthAuthorizeUrl] для входа во внешнем браузере. */
    fun startOAuthLogin(provider: String) {
        viewModelScope.launch {
            val cfg = runCatching { repo.authConfigFull() }.getOrNull()
            val clientId = if (provider == "vk") cfg?.vkClientId.orEmpty() else cfg?.yandexClientId.orEmpty()
            if (clientId.isBlank()) {
                _toast.value = "Провайдер временно недоступен"
                return@launch
            }
            val authorizeUrl = if (provider == "vk") {
                val verifier = Pkce.newCodeVerifier()
                val challenge = Pkce.codeChallenge(verifier)
                _vkCodeVerifier = verifier
                _vkDeviceId = UUID.randomUUID().toString()
                _vkState = UUID.randomUUID().toString().replace("-", "")
                repo.prefs.oauthVerifier = verifier
                repo.prefs.oauthDeviceId = _vkDeviceId
                repo.prefs.oauthState = _vkState
                repo.prefs.oauthProvider = "vk"
                ServerHost.resolve("https://id.vk.com/authorize") + "?client_id=$clientId&redirect_uri=${ServerHost.resolve("https://backend.example/api/v1/messenger/auth/oauth/vk/callback")}" +
                    "&response_type=code&scope=email&code_challenge=$challenge&code_challenge_method=S256" +
                    "&state=$_vkState&prompt=login&v=5.199"
            } else {
                ServerHost.resolve("https://oauth.yandex.ru/authorize") + "?response_type=code&client_id=$clientId" +
                    "&redirect_uri=${ServerHost.resolve("https://backend.example/api/v1/messenger/auth/oauth/yandex/callback")}"
            }
            _oauthAuthorizeUrl.value = authorizeUrl
        }
    }

    fun oauthRedirect(provider: String, value: String, deviceId: String = "", state: String = "") {
        _oauthAuthorizeUrl.value = null
        if (provider == "vk") {
            if (_vkCodeVerifier.isBlank()) _vkCodeVerifier = repo.prefs.oauthVerifier.orEmpty()
            if (_vkDeviceId.isBlank()) _vkDeviceId = repo.prefs.oauthDeviceId.orEmpty()
            if (_vkState.isBlank()) _vkState = repo.prefs.oauthState.orEmpty()
        }
        if (provider == "vk" && state.isNotBlank() && _vkState.isNotBlank() && state != _vkState) {
            _error.value = "Не удалось подтвердить вход"
            return
        }
        viewModelScope.launch {
            _busy.value = true
            // Токен (vk1.…) или значение от 512 символов идёт прямо в OAuth-вход;
            // более короткий код меняется на токен.
            val r = if (value.startsWith("vk1.") || value.length >= 512) {
                repo.oauthLogin(provider, value)
            } else {
                // Для VK передаём PKCE-верификатор и device_id.
                if (provider == "vk") {
                    repo.oauthLoginCode(provider, value, _vkCodeVerifier, deviceId.ifBlank { _vkDeviceId })
                } else {
                    repo.oauthLoginCode(provider, value)
                }
            }
            _busy.value = false
            r.onSuccess { res -> _me.value = res.user; finalizeAuth() }
             .onFailure { _error.value = otpErrorText(it) }
        }
    }

    fun dismissOAuth() { _oauthAuthorizeUrl.value = null }

    fun verifyEmailOtp(email: String, code: String, name: String? = null, phone: String = "") {
        viewModelScope.launch {
            _busy.value = true
            _otpError.value = null
            val result = repo.verifyEmail(email, code, name, phone)
            _busy.value = false
            result.onSuccess { r ->
                    // Вход засчитывается, только если пришли и token, и user.
                    val u = r.user
                    if (r.token != null && u != null) {
                        _me.value = u
                        // Экран имени — только для нового аккаунта, если имя ещё не передано.
                        if (name == null && _otpIsNew.value) _otpStep.value = OtpStep.NAME
                        else finalizeAuth()
                    } else _otpError.value = "Не удалось подтвердить. Попробуйте ещё раз"
                }
                .onFailure { _otpError.value = otpErrorText(it) }
        }
    }

    /*
     * Runs the messenger's sign-in flow: phone-code or OAuth login, an optional name step for new
     * users, then start-up of session work. Each action runs in viewModelScope and clears _otpError
     * before calling the repository. It raises _busy around that call and writes a message to
     * _otpError on failure. The OTP path moves _otpStep from PHONE to CODE, then to NAME only for a
     * new user who gave no name. Every successful path ends in finalizeAuth. requestOtp must succeed
     * before verifyOtp, because it sets the _otpIsNew flag that verifyOtp reads.
     */

    /**
     * Skips the OTP steps: a successful login goes straight to finalizeAuth, with no NAME step.
     */
    fun oauthLogin(provider: String, accessToken: String) {
        viewModelScope.launch {
            _busy.value = true
            _otpError.value = null
            val result = repo.oauthLogin(provider = provider, accessToken = accessToken)
            // Cleared before the result is handled, so the UI is idle again on both success and
            // failure.
            _busy.value = false
            result
                .onSuccess { auth ->
                    _me.value = auth.user
                    finalizeAuth()
                }
                .onFailure { _otpError.value = otpErrorText(it) }
        }
    }

    // ── OTP auth ──────────────────────────────────────────────────────────

    fun otpSetStep(step: OtpStep) {
        _otpError.value = null
        _otpStep.value  = step
    }

    fun otpClearError() { _otpError.value = null }

    fun requestOtp(phone: String, method: String = "sms") {
        viewModelScope.launch {
            _busy.value = true
            _otpError.value = null
            _otpMethod.value = method
            val result = repo.requestCode(phone, method)
            _busy.value = false
            result
                .onSuccess {
                    _otpPhone.value = phone
                    _otpIsNew.value = it.isNewUser
                    _otpStep.value  = OtpStep.CODE
                }
                .onFailure { _otpError.value = otpErrorText(it) }
        }
    }

    /**
     * Example: if requestOtp reported isNewUser = true and name is null, the step becomes NAME. If
     * a name is passed, the flag is ignored and sign-in finishes.
     */
    fun verifyOtp(phone: String, code: String, name: String? = null) {
        viewModelScope.launch {
            _busy.value = true
            _otpError.value = null
            val result = repo.verifyCode(phone, code, name)
            _busy.value = false
            result
                .onSuccess {
                    _me.value = it.user
                    // New user without a name → show NameEntry screen
                    if (name == null && _otpIsNew.value) {
                        _otpStep.value = OtpStep.NAME
                    } else {
                        finalizeAuth()
                    }
                }
                .onFailure { _otpError.value = otpErrorText(it) }
        }
    }

    fun finishOtpName(name: String) {
        viewModelScope.launch {
            _busy.value = true
            _otpError.value = null
            // Only the display name is sent; username, about and avatarUrl go as null.
            repo.updateProfile(fullName = name, username = null, about = null, avatarUrl = null)
                .onSuccess { updatedUser ->
                    _me.value = updatedUser
                    finalizeAuth()
                }
                .onFailure { _otpError.value = "Не удалось сохранить имя. Попробуйте ещё раз" }
            // Reset after the result handlers have run, unlike the other actions, which reset it
            // before.
            _busy.value = false
        }
    }

    private fun finalizeAuth() {
        _isAuth.value = true
        collectRealtime()
        refreshChats()
        backfillSearchIndex()
        // Key registration runs in its own coroutine, so finalizeAuth does not wait for it. The
        // E2EE state is refreshed again once registration completes.
        viewModelScope.launch { repo.registerPublicKey(); refreshE2eeState() }
        refreshE2eeState()
        com.lanletro.messenger.push.PushTokenManager.ensureRegistered(getApplication())
        com.lanletro.messenger.work.MessengerWorkScheduler.schedule(getApplication())
    }

    /**
     * Returns to phone entry; _otpPhone and _otpIsNew keep their values until the next successful
     * requestOtp.
     */
    fun otpEditNumber() {
        _otpError.value = null
        _otpStep.value  = OtpStep.PHONE
    }

    /*
     * Exposes login error text, peer and group member profiles, and end-to-end encryption status to
     * the UI as StateFlows backed by the shared repository. Profile and group loaders run in
     * viewModelScope and cache any non-blank public key they find in repo.prefs, so that isPeerE2ee
     * and peerSafetyNumber can still find a key later when a User object has none.
     */

    /**
     * Converts an OtpException code into a user-facing message; any other throwable, a null code
     * or an unknown code falls through to the generic connection message.
     */
    private fun otpErrorText(e: Throwable): String {
        val code = (e as? OtpException)?.code
        return when (code) {
            "invalid_phone"    -> "Неверный номер телефона"
            "timeout", "connection", "ssl" ->
                "Не удалось выполнить. Проверьте соединение"
            "too_soon"         -> "Подождите немного перед повторной отправкой"
            "send_failed"      -> "Не удалось отправить код. Попробуйте голосовой вызов"
            "phone_taken"      -> "Этот номер уже привязан к другому аккаунту"
            "email_taken"      -> "Этот email уже привязан к другому аккаунту"
            "invalid_code"     -> "Код состоит из 4 цифр (последние 4 цифры звонка)"
            "code_expired"     -> "Код истёк. Запросите новый"
            "too_many_attempts" -> "Слишком много попыток. Запросите новый код"
            "wrong_code"       -> "Неверный код. Попробуйте ещё раз"
            "code_not_found"   -> "Сначала запросите код"
            "provider_disabled" -> "Провайдер временно недоступен"
            "phone_daily_limit" -> "Превышен лимит запросов на этот номер"
            "ip_daily_limit"    -> "Превышен лимит запросов. Попробуйте позже"
            "invalid_token",
            "invalid_grant"    -> "VK не принял вход. Попробуйте ещё раз"
            "backpress"        -> "Вход отменён"
            else               -> "Не удалось выполнить. Проверьте соединение"
        }
    }

    fun clearPeerProfile() {
        _peerProfile.value = null
    }

    /**
     * The profile is cleared before loading, so the UI never shows the previous peer while the
     * request is running; a failed lookup also leaves it null.
     */
    fun loadPeerProfile(userId: String) {
        _peerProfile.value = null
        viewModelScope.launch {
            var profile = repo.getUserProfile(userId) ?: run {
                _peerProfile.value = null
                return@launch
            }
            // A non-blank key from the directory profile is used as it is, with no extra key fetch
            // and no caching.
            val keyFromDirectory = profile.publicKey.takeIf { !it.isNullOrBlank() }
            if (keyFromDirectory != null) {
                _peerProfile.value = profile
                return@launch
            }
            // A blank fetched key counts as missing; a found key is cached and copied into the
            // profile before it is published.
            val key = repo.fetchUserKey(userId)?.ifBlank { null }
            if (key != null) {
                repo.prefs.cachePeerKey(userId, key)
                profile = profile.copy(publicKey = key)
            }
            _peerProfile.value = profile
        }
    }

    /**
     * Members are published before their keys are cached; if no chat info comes back, the list
     * becomes empty and nothing is cached.
     */
    fun loadGroupMembers(chatId: String) {
        viewModelScope.launch {
            val info = repo.getChatInfo(chatId)
            _groupMembers.value = info?.members.orEmpty()
            info?.members?.forEach { m ->
                val key = m.publicKey?.ifBlank { null }
                if (key != null) repo.prefs.cachePeerKey(m.id, key)
            }
        }
    }

    fun clearGroupMembers() {
        _groupMembers.value = emptyList()
    }

    /** Есть ключ E2EE у участника (из профиля или из кэша). */
    fun isPeerE2ee(user: User?): Boolean {
        if (user == null) return false
        return !user.publicKey.isNullOrBlank() || !repo.prefs.cachedPeerKey(user.id).isNullOrBlank()
    }

    fun peerSafetyNumber(user: User?): String? {
        // The profile key is used first, then the cached key for that user id; if both are blank
        // or missing, the result is null and no safety number is computed.
        val key = user?.publicKey?.ifBlank { null }
            ?: user?.id?.let { repo.prefs.cachedPeerKey(it)?.ifBlank { null } }
            ?: return null
        return AppContainer.crypto.safetyNumber(key)
    }

    internal fun refreshE2eeState() {
        _e2eeActive.value = AppContainer.crypto.hasKeys()
        _keyFingerprint.value = AppContainer.crypto.keyFingerprint()
    }

    /*
     * Hands the repository's socket event streams to the realtime collectors and keeps the
     * signed-in user's profile current. collectRealtime starts one collector per stream in
     * viewModelScope, once per view model, so all of them stop when the view model is cleared. A
     * userUpdated event for the current user triggers refreshMe, which reloads the profile and bumps
     * a counter.
     */

    /** Подписка на realtime-события сокета. */
    private fun collectRealtime() {
        if (realtimeStarted) return
        realtimeStarted = true
        // Each stream needs its own coroutine because collect suspends for as long as its stream
        // runs, so one launch would never reach the next collect.
        viewModelScope.launch { repo.socket.messages.collect(RealtimeMessageCollector(this@MessengerViewModel)) }
        viewModelScope.launch { repo.socket.typing.collect(RealtimeTypingCollector(this@MessengerViewModel)) }
        viewModelScope.launch { repo.socket.reads.collect(RealtimeReadCollector(this@MessengerViewModel)) }
        viewModelScope.launch { repo.socket.presence.collect(RealtimePresenceCollector(this@MessengerViewModel)) }
        viewModelScope.launch { repo.socket.reactions.collect(RealtimeReactionCollector(this@MessengerViewModel)) }
        viewModelScope.launch { repo.socket.deleted.collect(RealtimeDeleteCollector(this@MessengerViewModel)) }
        viewModelScope.launch { repo.socket.deletedForAll.collect(DeleteForAllEventCollector(this@MessengerViewModel)) }
        viewModelScope.launch { repo.socket.edited.collect(EditEventCollector(this@MessengerViewModel)) }
        viewModelScope.launch { repo.socket.pinsUpdated.collect(PinsEventCollector(this@MessengerViewModel)) }
        viewModelScope.launch {
            val users = RealtimeUserCollector(this@MessengerViewModel)
            repo.socket.userUpdated.collect { user ->
                users.emit(user)
                // Compares against the stored user id at event time, not the cached _me.
                if (user.id == repo.prefs.userId) refreshMe()
            }
        }
    }

    fun refreshMe() {
        // When logged out, no refresh runs and _profileTick stays unchanged.
        if (!repo.prefs.isLoggedIn) return
        viewModelScope.launch {
            repo.refreshMe()?.let { _me.value = it }
            _profileTick.value++
        }
    }

    /*
     * Drives account flows for the UI. Each action launches a coroutine in viewModelScope, raises the
     * busy flag, calls the repository, lowers the flag, and routes the Result into state flows for the
     * current user, errors and toasts. Successful profile and phone changes replace the stored user,
     * and login success also sets the auth flag and starts follow-up work.
     */

    fun login(phone: String, name: String) {
        viewModelScope.launch {
            _busy.value = true
            val r = repo.login(phone, name)
            // Busy is cleared before the result is handled, so the post-login steps run while the
            // UI is no longer busy.
            _busy.value = false
            r.onSuccess {
                _isAuth.value = true
                _me.value = it.user
                collectRealtime()
                refreshChats()
                // Runs in its own child coroutine, so refreshE2eeState does not wait for it.
                viewModelScope.launch { loginRegisterPublicKey(this@MessengerViewModel) }
                refreshE2eeState()
            }
            // Login failure always shows a fixed message and ignores the exception text.
            if (r.isFailure) _error.value = "Не удалось войти. Проверьте соединение"
        }
    }
    fun updateProfile(name: String, about: String?, avatar: String?, username: String? = null, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _busy.value = true
            repo.updateProfile(fullName = name, about = about, avatarUrl = avatar, username = username)
                .onSuccess {
                    _me.value = it
                    _profileTick.value++
                    _toast.value = "Профиль успешно сохранён"
                    onDone()
                }.onFailure { _error.value = it.message ?: "Не удалось сохранить профиль" }
            _busy.value = false
        }
    }
    fun settingsRequestPhoneCode(phone: String, onSent: () -> Unit = {}, onFail: (String) -> Unit = {}) {
        viewModelScope.launch {
            _busy.value = true
            repo.requestCode(phone, method = "voice")
                .onSuccess { _toast.value = "Звоним на ${phone.takeLast(4)}…"; onSent() }
                .onFailure { val t = otpErrorText(it); _toast.value = t; onFail(t) }
            _busy.value = false
        }
    }
    fun settingsConfirmPhone(phone: String, code: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _busy.value = true
            repo.confirmPhone(phone, code)
                .onSuccess { _me.value = it; _toast.value = "Телефон подтверждён"; onDone() }
                .onFailure { _toast.value = confirmErrorText(it.message) }
            _busy.value = false
        }
    }
    fun settingsRequestEmailCode(email: String, phone: String?, onSent: () -> Unit = {}) {
        viewModelScope.launch {
            _busy.value = true
            repo.requestEmail(email, mode = "code", phone = phone)
                .onSuccess { _toast.value = "Код отправлен на почту"; onSent() }
                .onFailure { _toast.value = otpErrorText(it) }
            _busy.value = false
        }
    }

    /*
     * Holds app-wide UI state in state flows and runs repository work in viewModelScope. Email
     * confirmation sets the busy flag around the repository call and maps failure codes to toast text.
     * The chat refresh replaces the chat list. The search backfill pages once through every chat's
     * history, decrypting each message before indexing it, and records completion in prefs. Key sync
     * makes sure local keys exist, then registers the public key, refreshing the E2EE state before and
     * after.
     */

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

    fun settingsUnlinkOAuth(provider: String) {
        viewModelScope.launch {
            _busy.value = true
            repo.unlinkOAuth(provider)
                .onSuccess { _me.value = it; _profileTick.value++ }
                .onFailure { _toast.value = "Не удалось отвязать аккаунт" }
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
        viewModelScope.launch {
            _chats.value = repo.getChats()
            com.lanletro.messenger.NotificationHelper.registerConversationShortcuts(getApplication(), _chats.value)
        }
    }

    /* Adds freshly fetched messages to the local search index. */
    private fun indexMessages(list: List<Message>) {
        // An empty list returns before any coroutine is launched.
        if (list.isEmpty()) return
        viewModelScope.launch { com.lanletro.messenger.ui.indexMessages(list) }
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
                        val page = repo.getMessages(chat.id, before = cursor, silent = true)
                        if (page.isEmpty()) break
                        val decrypted = page.map { repo.decryptForChat(chat, it) }
                        AppContainer.searchIndex.indexAll(decrypted)
                        if (page.size < 50) break
                        // The first message's id becomes the before cursor for the next request.
                        cursor = page.first().id
                    }
                }
                repo.prefs.setRaw("search_backfilled", "1")
            } catch (e: Throwable) {
                Log.w(TAG, "search backfill failed", e)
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

    /*
     * Holds the messenger screen state in private state flows and changes it in response to UI
     * actions, usually by editing the local copy first and then calling the repository inside
     * viewModelScope. Pin, mute and delete update the cached chat list at once, then patch the server
     * and call refreshChats. Key regeneration resets and recreates the E2EE keys, publishes the public
     * key only for a logged-in user, and reports the outcome through the toast or error flow.
     */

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
            if (!keyReady || !repo.prefs.isLoggedIn) {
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

    /*
     * Holds one chat screen's state in StateFlows: the chat list, the open chat's messages, paging
     * flags, the active chat id, pins and a toast text. openChat must run first, because it sets the
     * active chat id that loadOlder needs and resets the paging flags. Edits and deletes change the
     * local list at once and then pass the change to the repository, so the screen does not wait for
     * it. clearHistory stores a timestamp that applyClearMark later uses to hide earlier messages.
     */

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
                        mediaMeta = null,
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
            _pins.value = _pins.value.filterNot { it.id == messageId }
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
            clearChatFromIndex(chatId)
        }
        refreshChats()
        _toast.value = "История очищена"
    }

    /*
     * Holds the chat list, the open chat's messages, its pins and a toast text as state flows, and
     * changes them from repository calls launched in viewModelScope. Pin actions write their result
     * back only while the same chat is still the active one. openChatAtMessage opens a chat and then
     * repeatedly calls loadOlder until the target message appears. sendText adds an optimistic
     * "sending" message first, then dispatches it, encrypting first for direct chats.
     */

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
    internal fun markReadSafe(chatId: String, messageId: String? = null) {
        repo.markRead(chatId, messageId)
        com.lanletro.messenger.NotificationHelper.clearChatNotifications(getApplication(), chatId)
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
        // tempId serves as both id and clientTempId.
        val optimistic = Message(
            id = tempId,
            chatId = chatId,
            senderId = repo.prefs.userId ?: "",
            type = "text",
            text = body,
            status = "sending",
            replyTo = null,
            forwardedFromName = forwardedFromName,
            clientTempId = tempId,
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

    /*
     * Holds the chat list, the open chat's messages and an error text as state flows, and sends
     * messages through the repository. Outgoing messages go over the socket when it is connected,
     * otherwise over REST, whose saved reply is decrypted for its chat and merged into the open list
     * in place of its temporary copy. Merging also removes temporary media copies that the server has
     * already echoed, and it persists each incoming message. Peer-key helpers decide end-to-end
     * status, build safety numbers, and fetch and cache missing keys.
     */

    private fun dispatch(chatId: String, type: String, text: String?, mediaUrl: String?, mediaMeta: Map<String, Any?>?, lat: Double?, lon: Double?, replyTo: String? = null, encrypted: Boolean, tempId: String? = null, forwardedFromName: String? = null) {
        // The socket branch returns at once, so this method leaves the open list untouched on that
        // path.
        if (repo.isSocketConnected()) {
            repo.sendMessageRaw(chatId, type, text, mediaUrl, mediaMeta, lat, lon, replyTo, encrypted, tempId, forwardedFromName)
            return
        }
        // Без сокета повідомлення йде через REST
        viewModelScope.launch {
            val saved = repo.sendMessageRest(chatId, type, text, mediaUrl, mediaMeta, lat, lon, replyTo = replyTo, isEncrypted = encrypted, forwardedFromName = forwardedFromName)
            // A null result sets only the error text, and any temporary copy stays in the list.
            if (saved == null) {
                _error.value = "Не удалось отправить сообщение"
            } else {
                val chat = _chats.value.firstOrNull { it.id == chatId }
                upsertMessage(repo.decryptForChat(chat, saved), tempId)
                refreshChats()
            }
        }
    }

    internal fun upsertMessage(incoming: Message, replaceTempId: String? = null) {
        val current = _currentMessages.value
        val merged = when {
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
        _currentMessages.value = collapseMediaDuplicates(merged)
        // Persistence runs asynchronously after the state update, for replacements as well as
        // appends.
        viewModelScope.launch { indexMessage(incoming) }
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

    /*
     * Holds the chat list and the open chat's messages in state flows and sends media, voice and
     * location messages. Each media sender launches a coroutine in viewModelScope and follows the same
     * steps. It raises the busy flag, encrypts the file with the chat's key when that chat is in the
     * loaded list, and uploads the file. It then clears the busy flag and either sets the error text
     * or appends a provisional "sending" message under a timestamp temp id before passing the same
     * fields to dispatch with that id. The senders read _chats, so the list must be loaded before
     * encryption can apply.
     */

    /** Отправить фото: файл грузится на сервер, после чего в чат добавляется
     *  провизорное сообщение со статусом "sending". */
    fun sendImage(chatId: String, file: File) {
        viewModelScope.launch {
            _busy.value = true
            // Если чат известен, файл шифруется его ключом; ключ уходит в text.
            val ch = _chats.value.find { it.id == chatId }
            val enc = ch?.let { repo.encryptFileForChat(it, file) }
            val sendFile = enc?.first ?: file
            val mime = enc?.third ?: "image/*"
            val keyHex = enc?.second
            val url = repo.upload(sendFile, mime)
            _busy.value = false
            if (url == null) { _error.value = "Не удалось загрузить изображение"; return@launch }
            // The temp id is "tmp-" plus the current millisecond count, and the same value is
            // reused as clientTempId and as the tempId passed to dispatch.
            val tmpId = "tmp-${System.currentTimeMillis()}"
            val pending = Message(
                id = tmpId, chatId = chatId, senderId = repo.prefs.userId ?: "",
                type = "image", text = keyHex, mediaUrl = url,
                status = "sending",
                isEncrypted = keyHex != null, clientTempId = tmpId,
            )
            // distinctBy keeps the first message for each id, so if an entry with this temp id
            // already exists, the new pending message is dropped.
            _currentMessages.value = (_currentMessages.value + pending).distinctBy { it.id }
            dispatch(chatId, "image", keyHex, url, null, null, null, encrypted = keyHex != null, tempId = tmpId)
        }
    }

    /** Отправить документ/любой файл. Грузим на сервер → type "image" для фото, иначе "file".
     *  После загрузки добавляется провизорное сообщение со статусом "sending". */
    fun sendFile(chatId: String, file: File, mime: String, displayName: String, size: Long) {
        viewModelScope.launch {
            _busy.value = true
            // Если чат известен, файл шифруется его ключом; имя, размер и исходный mime
            // уходят полями в mediaMeta.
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
                type = type, text = enc?.second ?: displayName, mediaUrl = up.url, mediaMeta = data,
                status = "sending",
                isEncrypted = enc?.second != null, clientTempId = tmpId)
            _currentMessages.value = (_currentMessages.value + pending).distinctBy { it.id }
            dispatch(chatId, type, enc?.second, up.url, data, null, null, encrypted = enc?.second != null, tempId = tmpId)
        }
    }

    /** Отправить голосовое (audio/mp4). */
    fun sendVoice(chatId: String, file: File, durationSec: Int = 0) {
        viewModelScope.launch {
            _busy.value = true
            // Если чат известен, файл шифруется его ключом; ключ уходит в text.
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
                type = "voice", text = keyHex, mediaUrl = url, mediaMeta = data,
                status = "sending",
                isEncrypted = keyHex != null, clientTempId = tmpId,
            )
            _currentMessages.value = (_currentMessages.value + pending).distinctBy { it.id }
            dispatch(chatId, "voice", keyHex, url, data, null, null, encrypted = keyHex != null, tempId = tmpId)
        }
    }

    /** Отправить геолокацию (координаты). */
    fun sendLocation(chatId: String, lat: Double, lon: Double) {
        // Location skips the busy flag, the upload and the pending message, and passes no temp id.
        dispatch(chatId, "location", null, null, null, lat, lon, encrypted = false)
    }

    /*
     * Holds the chat list and the id of the active chat as state flows, and turns user actions into
     * repository calls. Forwarding branches on message type: locations and plain media are re-sent by
     * reference, encrypted media is downloaded, decrypted and re-sent as a new file, and text is
     * decrypted with the active chat's key, then encrypted again for direct targets. Key lookup and
     * the fallback author name both use the chat in _chats whose id equals _activeChatId. Results
     * reach the UI through the toast and error flows.
     */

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
                    _toast.value = "Сообщение переслано"
                }
            }
            "voice", "image" -> {
                // Encrypted attachments are decrypted locally and re-sent as new media
                val encMarker = message.text?.takeIf { it.startsWith(E2EECryptoManager.MEDIA_PREFIX) }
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
                            fetchPeerMedia(app, mediaUrl, encMarker, peerKey, mime)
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
                                _toast.value = "Сообщение переслано"
                            }
                        }
                        else -> {
                            if (mediaUrl != null) {
                                repo.sendVoice(
                                    targetChatId,
                                    mediaUrl,
                                    forwardedFromName = authorLabel
                                )
                                _toast.value = "Сообщение переслано"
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
                        if (text.startsWith(E2EECryptoManager.PREFIX)) {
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
    }

    /** Forwards a loaded message of the open chat, found by its id, to another chat. */
    fun forward(messageId: String, targetChatId: String) {
        _currentMessages.value.firstOrNull { it.id == messageId }?.let { forwardMessage(targetChatId, it) }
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
                    isEncrypted = encrypted,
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

    /*
     * Keeps the messenger screen state in private MutableStateFlows, exposes the chat list read-only,
     * and runs repository calls in viewModelScope. The three chat-creation methods share one path: ask
     * the repository for a new chat id, set an error message on null, otherwise reload the full chat
     * list and then pass the id to the caller. Logout and account deletion both clear the session
     * lists and put the OTP fields back to their start values. Toast and error hold one message each
     * until the UI clears them.
     */

    // Returns the OTP screens to the phone step with default values.
    private fun resetOtpFlowState() {
        _otpStep.value = OtpStep.PHONE
        _otpError.value = null
        _otpPhone.value = ""
        _otpEmail.value = ""
        _otpEmailPhone.value = ""
        _otpIsNew.value = false
        _otpMethod.value = "sms"
        _authMethod.value = "sms"
        _busy.value = false
    }

    /**
     * onCreated runs only after the chat list has been reloaded, so the new chat is already in
     * chats when the caller acts on the id. On a null id the callback is never called.
     */
    fun startDirectChat(peerId: String, onCreated: (chatId: String) -> Unit) {
        viewModelScope.launch {
            val chatId = repo.createDirectChat(peerId)
            if (chatId == null) {
                _error.value = "Не удалось создать диалог"
                return@launch
            }
            _chats.value = repo.getChats()
            onCreated(chatId)
        }
    }

    fun createGroup(title: String, userIds: List<String>, onCreated: (chatId: String) -> Unit) {
        viewModelScope.launch {
            val chatId = repo.createGroupChat(title, userIds)
            if (chatId == null) {
                _error.value = "Не удалось создать группу"
                return@launch
            }
            _chats.value = repo.getChats()
            onCreated(chatId)
        }
    }

    fun createChannel(title: String, userIds: List<String>, onCreated: (chatId: String) -> Unit) {
        viewModelScope.launch {
            val chatId = repo.createChannelChat(title, userIds)
            if (chatId == null) {
                _error.value = "Не удалось создать сообщество"
                return@launch
            }
            _chats.value = repo.getChats()
            onCreated(chatId)
        }
    }

    /**
     * All state is cleared at once, without suspending. The cleanup coroutine is launched and not
     * awaited, so the OTP reset below does not wait for it.
     */
    fun logout() {
        AppContainer.onLogout()
        repo.logout()
        _isAuth.value = false
        _chats.value = emptyList()
        _currentMessages.value = emptyList()
        viewModelScope.launch { clearSearchIndexOnLogout() }
        resetOtpFlowState()
    }

    fun deleteAccount(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _busy.value = true
            val ok = repo.archiveAndDeleteAccount()
            // _busy is cleared before branching, so it ends false whether or not the deletion
            // succeeds.
            _busy.value = false
            if (ok) {
                AppContainer.onLogout()
                _isAuth.value = false
                _chats.value = emptyList()
                _currentMessages.value = emptyList()
                // The cleanup runs in its own coroutine, so the toast, OTP reset and onDone do not
                // wait for it.
                viewModelScope.launch { deleteAccountClearIndex() }
                _toast.value = "Аккаунт удалён, данные сохранены в архив"
                resetOtpFlowState()
                onDone()
            } else {
                _error.value = "Не удалось удалить аккаунт. Попробуйте позже."
            }
        }
    }

    /**
     * Setting null lets the same text show again later, because a StateFlow does not emit a value
     * equal to its current one.
     */
    fun clearToast() {
        _toast.value = null
    }

    fun clearError() {
        _error.value = null
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "onCleared")
    }

}
