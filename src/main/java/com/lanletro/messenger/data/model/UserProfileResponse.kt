/*
 * Gson-mapped profile reply: JSON user_id fills userId; ok defaults to true.
 */
package com.lanletro.messenger.data.model

import com.google.gson.annotations.SerializedName

data class UserProfileResponse(
    val ok: Boolean = true,
    @SerializedName("user_id") val userId: String? = null,
    val user: User? = null
)
