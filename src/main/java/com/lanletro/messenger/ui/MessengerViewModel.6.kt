/*
 * Drives account flows for the UI. Each action launches a coroutine in viewModelScope, raises the
 * busy flag, calls the repository, lowers the flag, and routes the Result into state flows for the
 * current user, errors and toasts. Successful profile and phone changes replace the stored user,
 * and login success also sets the auth flag and starts follow-up work.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.repo.MessengerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(application: Application) : AndroidViewModel(application) {
    private val repo: MessengerRepository
    private val _busy = MutableStateFlow(false)
    /**
     * Incremented on each successful profile save, so observers get a new value even when the
     * returned user equals the old one, since a StateFlow skips equal values.
     */
    internal val _profileTick = MutableStateFlow(0)
    private val _me = MutableStateFlow<User?>(null)
    private val _error = MutableStateFlow<String?>(null)
    private val _toast = MutableStateFlow<String?>(null)
    private val _isAuth = MutableStateFlow(false)

    fun login(phone: String, name: String) {
        viewModelScope.launch {
            _busy.value = true
            val r = getRepo().login(phone, name)
            // Busy is cleared before the result is handled, so the post-login steps run while the
            // UI is no longer busy.
            _busy.value = false
            r.onSuccess {
                _isAuth.value = true
                _me.value = it.user
                collectRealtime()
                refreshChats()
                // Runs in its own child coroutine, so refreshE2eeState does not wait for it.
                viewModelScope.launch { loginFollowUp() }
                refreshE2eeState()
            }
            // Login failure always shows a fixed message and ignores the exception text.
            if (r.isFailure) _error.value = "Не удалось войти. Проверьте соединение"
        }
    }
    fun updateProfile(name: String, about: String?, avatar: String?, username: String? = null, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _busy.value = true
            getRepo().updateProfile(name = name, about = about, avatarColor = avatar, username = username)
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
            getRepo().requestCode(phone, delivery = "voice")
                .onSuccess { _toast.value = "Звоним на ${phone.takeLast(4)}…"; onSent() }
                .onFailure { val t = otpErrorText(it); _toast.value = t; onFail(t) }
            _busy.value = false
        }
    }
    fun settingsConfirmPhone(phone: String, code: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _busy.value = true
            getRepo().confirmPhone(phone, code)
                .onSuccess { _me.value = it; _toast.value = "Телефон подтверждён"; onDone() }
                .onFailure { _toast.value = confirmErrorText(it.message) }
            _busy.value = false
        }
    }
    fun settingsRequestEmailCode(email: String, phone: String?, onSent: () -> Unit = {}) {
        viewModelScope.launch {
            _busy.value = true
            getRepo().requestEmail(email, purpose = "code", phone = phone)
                .onSuccess { _toast.value = "Код отправлен на почту"; onSent() }
                .onFailure { _toast.value = otpErrorText(it) }
            _busy.value = false
        }
    }
}
