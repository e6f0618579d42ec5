/*
 * Result of saving a key: ok defaults to true, and public_key maps onto publicKey.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class SaveKeyResponse(
    val ok: Boolean = true,
    @SerializedName("public_key")
    val publicKey: String? = null
)
