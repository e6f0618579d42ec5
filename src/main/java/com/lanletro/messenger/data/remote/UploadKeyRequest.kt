/*
 * Sends two key values under the publicKey and public_key JSON names; callers fill each field
 * separately.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class UploadKeyRequest(
    @SerializedName("publicKey") val publicKey: String,
    @SerializedName("public_key") val publicKeySnake: String
)
