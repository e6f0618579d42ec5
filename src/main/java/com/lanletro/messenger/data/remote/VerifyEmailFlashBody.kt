/*
 * Body of the flash-call code check for an e-mail sign-in: the address, the code, and an optional
 * phone and name.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class VerifyEmailFlashBody(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("full_name") val fullName: String? = null
)
