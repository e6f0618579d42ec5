/*
 * Reply to a code request, with a success flag, the delivery method, a new-user flag, timing
 * values and an optional error.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class RequestCodeResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("method") val method: String? = null,
    @SerializedName("is_new_user") val isNewUser: Boolean = false,
    @SerializedName("ttl") val ttl: Int = 300,
    @SerializedName("resend_after") val resendAfter: Int = 60,
    @SerializedName("error") val error: String? = null,
    @SerializedName("retry_after") val retryAfter: Int? = null
)
