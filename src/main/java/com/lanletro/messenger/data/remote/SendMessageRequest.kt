/*
 * Carries one outgoing message as a Gson request body. Only type is required; every other field
 * defaults to null except isEncrypted, which defaults to false, so text, media, location, reply
 * and forward fields are set only as needed.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class SendMessageRequest(
    @SerializedName("type") val type: String,
    @SerializedName("text") val text: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_meta") val mediaMeta: Map<String, Any?>? = null,
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("longitude") val longitude: Double? = null,
    @SerializedName("reply_to") val replyTo: String? = null,
    @SerializedName("forwarded_from_name") val forwardedFromName: String? = null,
    @SerializedName("is_encrypted") val isEncrypted: Boolean = false
)
