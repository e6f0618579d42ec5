/*
 * Maps a response's chat_id JSON field onto chatId through Gson.
 */
package com.lanletro.messenger.data.remote

import com.google.gson.annotations.SerializedName

data class SavedChatResponse(@SerializedName("chat_id") val chatId: String)
