/*
 * Send result: an ok flag, true by default, and the optional sent Message.
 */
package com.lanletro.messenger.data.model

data class SendMessageResponse(
    val ok: Boolean = true,
    val message: Message? = null
)
