/*
 * Body that sends an email address; mode defaults to code, and phone is optional.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class RequestEmailBody(
    @SerializedName("email") val email: String,
    @SerializedName("mode") val mode: String = "code",
    @SerializedName("phone") val phone: String? = null
)
