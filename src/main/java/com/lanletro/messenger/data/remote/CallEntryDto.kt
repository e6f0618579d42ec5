/*
 * One call-history entry read from camelCase JSON keys; a missing id or status becomes an empty
 * string, outgoing and video false, durationSec zero.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The time field at is kept as a raw string.
 */
data class CallEntryDto(
    val id: String = "",
    @SerializedName("peerId") val peerId: String? = null,
    @SerializedName("peerName") val peerName: String? = null,
    @SerializedName("peerAvatarUrl") val peerAvatarUrl: String? = null,
    val outgoing: Boolean = false,
    val video: Boolean = false,
    val status: String = "",
    @SerializedName("durationSec") val durationSec: Int = 0,
    val at: String? = null
)
