/*
 * Exposes login error text, peer and group member profiles, and end-to-end encryption status to
 * the UI as StateFlows backed by the shared repository. Profile and group loaders run in
 * viewModelScope and cache any non-blank public key they find in repo.prefs, so that isPeerE2ee
 * and peerSafetyNumber can still find a key later when a User object has none.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.data.repo.OtpException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(application: Application) : AndroidViewModel(application) {

    val repo: MessengerRepository = AppContainer.repository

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

    /**
     * This flow and keyFingerprint are both filled from AppContainer.crypto by refreshE2eeState.
     */
    private val _e2eeActive = MutableStateFlow(false)
    val e2eeActive: StateFlow<Boolean> = _e2eeActive

    private val _keyFingerprint = MutableStateFlow<String?>(null)
    val keyFingerprint: StateFlow<String?> = _keyFingerprint

    private val _peerProfile = MutableStateFlow<User?>(null)
    val peerProfile: StateFlow<User?> = _peerProfile

    private val _groupMembers = MutableStateFlow<List<User>>(emptyList())
    val groupMembers: StateFlow<List<User>> = _groupMembers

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

    private fun refreshE2eeState() {
        _e2eeActive.value = AppContainer.crypto.hasKeys()
        _keyFingerprint.value = AppContainer.crypto.keyFingerprint()
    }

}
