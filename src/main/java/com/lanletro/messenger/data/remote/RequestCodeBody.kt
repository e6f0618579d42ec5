/*
 * Body that asks for a code for a phone number; method defaults to sms.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class RequestCodeBody(
    @SerializedName("phone") val phone: String,
    @SerializedName("method") val method: String = "sms"
)
