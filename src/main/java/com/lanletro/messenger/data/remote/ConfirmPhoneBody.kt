/*
 * Request body that pairs a phone number with its confirmation code, sent under the phone and code
 * keys.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class ConfirmPhoneBody(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String,
)
