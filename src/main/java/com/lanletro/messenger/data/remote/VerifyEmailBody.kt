/*
 * Body of the e-mail code check: the address, the code, and the name and phone of a new account
 * when known.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class VerifyEmailBody(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String?,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("phone") val phone: String? = null
)
