/*
 * Response for ICE server configuration; the list is read from the iceServers key and is empty by
 * default.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class IceConfigResponse(
    val ok: Boolean = true,
    @SerializedName("iceServers") val iceServers: List<IceServerDto> = emptyList(),
)
