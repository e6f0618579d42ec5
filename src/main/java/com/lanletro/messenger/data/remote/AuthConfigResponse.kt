/*
 * Auth config reply: enabled methods plus VK and Yandex client ids, defaulting to empty strings.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class AuthConfigResponse(
    @SerializedName("methods") val methods: AuthMethods = AuthMethods(),
    @SerializedName("vk_client_id") val vkClientId: String = "",
    @SerializedName("yandex_client_id") val yandexClientId: String = ""
)
