/*
 * Holds the messenger screen state as read-only StateFlows, each backed by a mutable flow that
 * only this class, or same-module code for the internal ones, can write. It builds its own
 * MessengerRepository from the application, and at construction takes the login flag from its
 * prefs and the key state from AppContainer.crypto. If the stored prefs say the user is logged in,
 * init connects the socket with the saved token, calls collectRealtime and backfillSearchIndex,
 * and registers the public key before refreshing the E2EE state. The auth section tracks OTP
 * progress, the chosen sign-in method and the provider config filled by loadAuthMethods.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.remote.AuthMethods
import com.lanletro.messenger.data.remote.PinnedItem
import com.lanletro.messenger.data.repo.MessengerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(app: Application) : AndroidViewModel(app) {
    val repo = MessengerRepository(app)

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

    companion object {
        private const val TAG = "MessengerViewModel"
    }
}
