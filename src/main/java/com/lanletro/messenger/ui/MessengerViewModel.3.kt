/*
 * Runs the messenger's sign-in flow: phone-code or OAuth login, an optional name step for new
 * users, then start-up of session work. Each action runs in viewModelScope and clears _otpError
 * before calling the repository. It raises _busy around that call and writes a message to
 * _otpError on failure. The OTP path moves _otpStep from PHONE to CODE, then to NAME only for a
 * new user who gave no name. Every successful path ends in finalizeAuth. requestOtp must succeed
 * before verifyOtp, because it sets the _otpIsNew flag that verifyOtp reads.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.data.repo.MessengerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(app: Application) : AndroidViewModel(app) {

    val repo: MessengerRepository = app.lanletroApp.repository

    // ── Auth state ─────────────────────────────────────────────────────────
    private val _busy        = MutableStateFlow(false)
    /**
     * Holds the user from whichever login or profile call succeeded last, and stays null until
     * then.
     */
    private val _me          = MutableStateFlow<User?>(null)
    /**
     * Becomes true only inside finalizeAuth; nothing here sets it back to false.
     */
    private val _isAuth      = MutableStateFlow(false)

    // ── OTP auth state ────────────────────────────────────────────────────
    private val _otpStep     = MutableStateFlow(OtpStep.PHONE)
    /**
     * Set only after requestCode succeeds, so a failed request keeps any earlier number.
     */
    private val _otpPhone    = MutableStateFlow<String?>(null)
    private val _otpIsNew    = MutableStateFlow(false)
    private val _otpError    = MutableStateFlow<String?>(null)
    /**
     * Recorded before the request is made, so it changes even when the request fails.
     */
    private val _otpMethod   = MutableStateFlow("sms")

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
            // Only the display name is sent; firstName, lastName and username go as null.
            repo.updateProfile(name = name, firstName = null, lastName = null, username = null)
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
    }

    /**
     * Returns to phone entry; _otpPhone and _otpIsNew keep their values until the next successful
     * requestOtp.
     */
    fun otpEditNumber() {
        _otpError.value = null
        _otpStep.value  = OtpStep.PHONE
    }

}
