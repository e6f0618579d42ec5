/*
 * Request body carrying an optional password and an arbitrary client_data payload.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class ArchiveAccountRequest(
    val password: String? = null,
    @SerializedName("client_data") val clientData: Any? = null
)
