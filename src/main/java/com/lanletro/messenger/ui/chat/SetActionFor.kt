/*
 * A callback that, when invoked, writes its message into the shared actionFor Compose state.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.MutableState

import com.lanletro.messenger.data.model.Message

internal class SetActionFor(
    private val msg: Message,
    private val actionFor: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        actionFor.value = msg
    }
}
