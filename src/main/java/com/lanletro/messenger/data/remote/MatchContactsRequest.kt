/*
 * Request body that sends a list of phone numbers under the phones key.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class MatchContactsRequest(
    @SerializedName("phones") val phones: List<String>,
)
