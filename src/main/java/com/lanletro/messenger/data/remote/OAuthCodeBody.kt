/*
 * Request body for a code-based OAuth login. codeVerifier and deviceId stay out of the JSON when
 * null.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class OAuthCodeBody(
    @SerializedName("provider") val provider: String,
    @SerializedName("code") val code: String,
    @SerializedName("code_verifier") val codeVerifier: String? = null,
    @SerializedName("device_id") val deviceId: String? = null
)
