/*
 * A callback that sends a thumbs-up reaction for its message by passing its id to onReact.
 */
package com.lanletro.messenger.ui.chat

import com.lanletro.messenger.data.model.Message

internal class ReactWithThumbsUp(
    private val onReact: (String, String) -> Unit,
    private val msg: Message
) : () -> Unit {
    override fun invoke() {
        onReact(msg.id, "👍")
    }
}
