/*
 * Response holding a list of call entries; with no arguments it means ok with an empty list.
 */
package com.lanletro.messenger.data.remote

data class CallsResponse(
    val ok: Boolean = true,
    val calls: List<CallEntryDto> = emptyList(),
)
