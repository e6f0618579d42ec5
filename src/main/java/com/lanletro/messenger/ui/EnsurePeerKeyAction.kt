/*
 * Calls MessengerViewModel.ensurePeerKey for the chat supplied at construction.
 */
package com.lanletro.messenger.ui

import com.lanletro.messenger.data.model.Chat

class EnsurePeerKeyAction(
    private val vm: MessengerViewModel,
    private val activeChat: Chat,
) {
    fun run() {
        vm.ensurePeerKey(activeChat)
    }
}
