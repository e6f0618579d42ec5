/*
 * Request body for token-based OAuth login, sending the provider's access token.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class OAuthLoginBody(
    @SerializedName("provider") val provider: String,
    @SerializedName("access_token") val accessToken: String
)
