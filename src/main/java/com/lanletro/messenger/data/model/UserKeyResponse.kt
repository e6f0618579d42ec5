/*
 * Pairs a required user id with an optional name and public key, mapping snake_case JSON keys.
 */
package com.lanletro.messenger.data.model

import com.google.gson.annotations.SerializedName

data class UserKeyResponse(
    @SerializedName("user_id") val userId: String,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("public_key") val publicKey: String? = null
)
