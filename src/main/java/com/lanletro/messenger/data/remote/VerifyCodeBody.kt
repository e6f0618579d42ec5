/*
 * Carries phone and code as a Gson request body; full_name is optional and null by default.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class VerifyCodeBody(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String,
    @SerializedName("full_name") val fullName: String? = null
)
