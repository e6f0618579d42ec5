/*
 * Request body that pairs an email with its confirmation code, sent under the email and code keys.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class ConfirmEmailBody(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
)
