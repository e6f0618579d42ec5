/*
 * Response listing pinned items; when built in Kotlin, pins defaults to an empty list.
 */
package com.lanletro.messenger.data.remote

data class PinsResponse(
    val ok: Boolean = true,
    val pins: List<PinnedItem> = emptyList()
)
