/*
 * Reply to the e-mail code check: a session (token and user) when the sign-in is complete.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName
import com.lanletro.messenger.data.model.User

data class VerifyEmailResponse(
    @SerializedName("ok") val ok: Boolean = true,
    @SerializedName("token") val token: String? = null,
    @SerializedName("user") val user: User? = null,
    @SerializedName("is_new_user") val isNewUser: Boolean = false
)
