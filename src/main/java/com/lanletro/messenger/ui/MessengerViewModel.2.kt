package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.util.OAuthUrls
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MessengerViewModel(application: Application) : AndroidViewModel(application) {
    // ── Email OTP ──
    private val _otpStep = MutableStateFlow(OtpStep.EMAIL)
    val otpStep: StateFlow<OtpStep> = _otpStep
    private val _otpIsNew = MutableStateFlow(false)
    val otpIsNew: StateFlow<Boolean> = _otpIsNew
    private val _otpError = MutableStateFlow<String?>(null)
    val otpError: StateFlow<String?> = _otpError
    private val _otpMethod = MutableStateFlow("email")
    val otpMethod: StateFlow<String> = _otpMethod

    val vkClientId: StateFlow<String> = repo.vkClientId.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val yandexClientId: StateFlow<String> = repo.yandexClientId.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /** Авторизация во внешнем браузере. */
    private val _oauthAuthorizeUrl = MutableStateFlow<String?>(null)
    val oauthAuthorizeUrl: StateFlow<String?> = _oauthAuthorizeUrl
    private var _vkCodeVerifier = ""
    private var _vkDeviceId = ""
    private var _vkState = ""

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
                val verifier = OAuthUrls.newCodeVerifier()
                val challenge = OAuthUrls.codeChallenge(verifier)
                _vkCodeVerifier = verifier
                _vkDeviceId = UUID.randomUUID().toString()
                _vkState = UUID.randomUUID().toString().replace("-", "")
                repo.prefs.setOauthVerifier(verifier)
                repo.prefs.setOauthDeviceId(_vkDeviceId)
                repo.prefs.setOauthState(_vkState)
                repo.prefs.setOauthProvider("vk")
                "https://id.vk.com/authorize?client_id=$clientId&redirect_uri=https://backend.example/api/v1/messenger/auth/oauth/vk/callback" +
                    "&response_type=code&scope=email&code_challenge=$challenge&code_challenge_method=S256" +
                    "&state=$_vkState&prompt=login&v=5.199"
            } else {
                "https://oauth.yandex.ru/authorize?response_type=code&client_id=$clientId" +
                    "&redirect_uri=https://backend.example/api/v1/messenger/auth/oauth/yandex/callback"
            }
            _oauthAuthorizeUrl.value = authorizeUrl
        }
    }

    fun oauthRedirect(provider: String, value: String, deviceId: String = "", state: String = "") {
        _oauthAuthorizeUrl.value = null
        if (provider == "vk") {
            if (_vkCodeVerifier.isBlank()) _vkCodeVerifier = repo.prefs.getOauthVerifier().orEmpty()
            if (_vkDeviceId.isBlank()) _vkDeviceId = repo.prefs.getOauthDeviceId().orEmpty()
            if (_vkState.isBlank()) _vkState = repo.prefs.getOauthState().orEmpty()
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

}
