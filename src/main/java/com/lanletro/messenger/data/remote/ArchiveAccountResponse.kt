/*
 * Archive reply; ok defaults to true, and file and url to null.
 */
package com.lanletro.messenger.data.remote

data class ArchiveAccountResponse(
    val ok: Boolean = true,
    val file: String? = null,
    val url: String? = null
)
