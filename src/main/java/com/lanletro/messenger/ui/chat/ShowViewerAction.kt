/*
 * Records the tapped message in viewerMsg, so any composable reading that state recomposes with
 * it.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.runtime.MutableState
import com.lanletro.messenger.data.model.Message

private class ShowViewerAction(private val viewerMsg: MutableState<Message?>) : (Message) -> Unit {
    override fun invoke(m: Message) {
        viewerMsg.value = m
    }
}
