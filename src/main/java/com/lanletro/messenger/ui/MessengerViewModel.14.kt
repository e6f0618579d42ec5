/*
 * Keeps the messenger screen state in private MutableStateFlows, exposes the chat list read-only,
 * and runs repository calls in viewModelScope. The three chat-creation methods share one path: ask
 * the repository for a new chat id, set an error message on null, otherwise reload the full chat
 * list and then pass the id to the caller. Logout and account deletion both clear the session
 * lists and put the OTP fields back to their start values. Toast and error hold one message each
 * until the UI clears them.
 */
package com.lanletro.messenger.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.model.Chat
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.data.repo.MessengerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built from the application context, so it does not hold on to any activity.
     */
    val repo = MessengerRepository(application.applicationContext)

    private val _chats = MutableStateFlow<List<Chat>>(emptyList())

    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())

    private val _busy = MutableStateFlow(false)

    private val _error = MutableStateFlow<String?>(null)

    private val _toast = MutableStateFlow<String?>(null)

    private val _isAuth = MutableStateFlow(false)

    /**
     * The OTP flows start at the same values that resetOtpFlowState writes back, so a change to
     * one start value needs a matching change there.
     */
    private val _otpStep = MutableStateFlow(OtpStep.PHONE)

    private val _otpPhone = MutableStateFlow("")

    private val _otpIsNew = MutableStateFlow(false)

    private val _otpError = MutableStateFlow<String?>(null)

    private val _otpMethod = MutableStateFlow("sms")

    private val _authMethod = MutableStateFlow("sms")

    private val _otpEmail = MutableStateFlow("")

    private val _otpEmailPhone = MutableStateFlow("")

    val chats: StateFlow<List<Chat>> = _chats.asStateFlow()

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
        viewModelScope.launch { logoutCleanup() }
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
                viewModelScope.launch { archiveCleanup() }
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
        Log.d("MessengerViewModel", "onCleared")
    }

    companion object
}
