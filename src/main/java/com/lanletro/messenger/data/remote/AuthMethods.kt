/*
 * Per-method login flags: sms, flash and email default on, vk and yandex off, as used by
 * AuthConfigResponse.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class AuthMethods(
    @SerializedName("sms") val sms: Boolean = true,
    @SerializedName("flash") val flash: Boolean = true,
    @SerializedName("email") val email: Boolean = true,
    @SerializedName("vk") val vk: Boolean = false,
    @SerializedName("yandex") val yandex: Boolean = false
)
