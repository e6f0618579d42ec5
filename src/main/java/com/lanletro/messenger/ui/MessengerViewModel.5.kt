/*
 * Forwards the repository's socket event streams into this view model's own flows and keeps the
 * signed-in user's profile current. The init block starts one collector per stream in
 * viewModelScope, so all of them stop when the view model is cleared. A userUpdated event for the
 * current user triggers refreshMe, which reloads the profile and bumps a counter.
 */
package com.lanletro.messenger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanletro.messenger.data.repo.MessengerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MessengerViewModel(app: Application) : AndroidViewModel(app) {
    val repo = MessengerRepository.get(app)

    /**
     * Seeded from repo.me at construction and replaced only by a non-null result of
     * repo.refreshMe.
     */
    private val _me = MutableStateFlow(repo.me)
    /**
     * Incremented after every completed refresh, even when refreshMe returns null, so observers
     * always get a new value.
     */
    private val _profileTick = MutableStateFlow(0)

    init {
        collectRealtime()
    }

    /** Подписка на realtime-события сокета. */
    private fun collectRealtime() {
        // Each stream needs its own coroutine because collect suspends for as long as its stream
        // runs, so one launch would never reach the next collect.
        viewModelScope.launch { repo.socket.messages.collect { msg -> messageFlow.emit(msg) } }
        viewModelScope.launch { repo.socket.typing.collect { t -> typingFlow.emit(t) } }
        viewModelScope.launch { repo.socket.reads.collect { r -> readFlow.emit(r) } }
        viewModelScope.launch { repo.socket.presence.collect { p -> presenceFlow.emit(p) } }
        viewModelScope.launch { repo.socket.reactions.collect { r -> reactionFlow.emit(r) } }
        viewModelScope.launch { repo.socket.deleted.collect { d -> deletedFlow.emit(d) } }
        viewModelScope.launch { repo.socket.deletedForAll.collect { d -> deletedForAllFlow.emit(d) } }
        viewModelScope.launch { repo.socket.edited.collect { e -> editedFlow.emit(e) } }
        viewModelScope.launch { repo.socket.pinsUpdated.collect { p -> pinsFlow.emit(p) } }
        viewModelScope.launch {
            repo.socket.userUpdated.collect { user ->
                userUpdatedFlow.emit(user)
                // Compares against repo.me at event time, not the cached _me.
                if (user.id == repo.me.id) refreshMe()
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
}
