/*
 * A callback that, when invoked, stores its message as the reply target in shared Compose state.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.MutableState

import com.lanletro.messenger.data.model.Message

internal class SetReplyTo(
    private val msg: Message,
    private val replyTo: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        replyTo.value = msg
    }
}
