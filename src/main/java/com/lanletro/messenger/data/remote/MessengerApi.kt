/*
 * Declares the messenger backend's REST endpoints as a Retrofit interface, grouped into auth,
 * profile, chats, pins, presence, messages, keys, upload and calls. create() binds the interface
 * to BASE_URL, a shared OkHttp client and a Gson converter, so request bodies become JSON and
 * responses are parsed into the model classes. Apart from the login and config calls, every method
 * takes the Authorization header value as an argument. Callers must hold the token and pass it on
 * each call. A non-2xx reply makes the suspend call throw Retrofit's HttpException instead of
 * returning a body.
 */
package com.lanletro.messenger.data.remote

import com.lanletro.messenger.data.model.AuthResponse
import com.lanletro.messenger.data.model.ChatInfoResponse
import com.lanletro.messenger.data.model.ChatsResponse
import com.lanletro.messenger.data.model.CreateChatResponse
import com.lanletro.messenger.data.model.MessagesResponse
import com.lanletro.messenger.data.model.ProfileResponse
import com.lanletro.messenger.data.model.SearchResponse
import com.lanletro.messenger.data.model.SendMessageResponse
import com.lanletro.messenger.data.model.SimpleResponse
import com.lanletro.messenger.data.model.UploadResponse
import com.lanletro.messenger.data.model.UserKeyResponse
import com.lanletro.messenger.data.model.UserProfileResponse

import okhttp3.MultipartBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit leaves out a header or query whose value is null, so X-Background-Poll is sent only
 * when the caller passes a string, and `before` is omitted on the first page. Kotlin callers that
 * skip the defaults of getMessages send limit=50 and readOnly=false. The token string goes into
 * the Authorization header exactly as given, and no scheme prefix is added here.
 */
interface MessengerApi {

    // ── Auth ────────────────────────────────────────────────────────────────

    @POST("api/v1/messenger/auth/request-code")
    suspend fun requestCode(@Body body: RequestCodeBody): RequestCodeResponse

    /**
     * Shares RequestCodeResponse with requestCode, so both code-request flows are handled the same
     * way by callers.
     */
    @POST("api/v1/messenger/auth/request-email")
    suspend fun requestEmail(@Body body: RequestEmailBody): RequestCodeResponse

    /** Phone and name with no code: opens a new account. */
    @POST("api/v1/messenger/auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @POST("api/v1/messenger/auth/verify-code")
    suspend fun verifyCode(@Body body: VerifyCodeBody): AuthResponse

    @POST("api/v1/messenger/auth/verify-email-flash")
    suspend fun verifyEmailFlash(@Body body: VerifyEmailFlashBody): AuthResponse

    /**
     * Unlike verifyEmailFlash, this returns VerifyEmailResponse rather than AuthResponse.
     */
    @POST("api/v1/messenger/auth/verify-email")
    suspend fun verifyEmail(@Body body: VerifyEmailBody): VerifyEmailResponse

    /**
     * Needs an existing token and returns the refreshed ProfileResponse, as confirmPhone below
     * does.
     */
    @POST("api/v1/messenger/auth/confirm-email")
    suspend fun confirmEmail(
        @Header("Authorization") token: String,
        @Body body: ConfirmEmailBody
    ): ProfileResponse

    @POST("api/v1/messenger/auth/confirm-phone")
    suspend fun confirmPhone(
        @Header("Authorization") token: String,
        @Body body: ConfirmPhoneBody
    ): ProfileResponse

    /**
     * The only unauthenticated GET, so it can be called before any token exists.
     */
    @GET("api/v1/messenger/auth/config")
    suspend fun authConfig(): AuthConfigResponse

    /**
     * Posts to the same oauth path as oauthLoginCode, and only the body shape differs: a provider
     * access token here, an authorization code there.
     */
    @POST("api/v1/messenger/auth/oauth")
    suspend fun oauthLogin(@Body body: OAuthLoginBody): AuthResponse

    @POST("api/v1/messenger/auth/oauth")
    suspend fun oauthLoginCode(@Body body: OAuthCodeBody): AuthResponse

    /** Removes the VK or Yandex account from the signed-in user; returns the updated profile. */
    @DELETE("api/v1/messenger/auth/oauth/{provider}")
    suspend fun unlinkOAuth(
        @Header("Authorization") token: String,
        @Path("provider") provider: String
    ): ProfileResponse

    // ── Profile / User ──────────────────────────────────────────────────────

    @GET("api/v1/messenger/profile")
    suspend fun getProfile(@Header("Authorization") token: String): ProfileResponse

    /**
     * updateProfile and updateProfilePost send the same body to the same path and differ only in
     * the HTTP verb, PUT or POST.
     */
    @PUT("api/v1/messenger/profile")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body body: UpdateProfileRequest
    ): ProfileResponse

    @POST("api/v1/messenger/profile")
    suspend fun updateProfilePost(
        @Header("Authorization") token: String,
        @Body body: UpdateProfileRequest
    ): ProfileResponse

    /**
     * A plain DELETE with no body, unlike deleteMessage, which must send one.
     */
    @DELETE("api/v1/messenger/chats/{id}")
    suspend fun deleteChat(
        @Header("Authorization") token: String,
        @Path("id") chatId: String
    ): SimpleResponse

    @POST("api/v1/messenger/account/archive")
    suspend fun archiveAccount(
        @Header("Authorization") token: String,
        @Body body: ArchiveAccountRequest
    ): ArchiveAccountResponse

    @GET("api/v1/messenger/users/{id}")
    suspend fun getUser(
        @Header("Authorization") token: String,
        @Path("id") userId: String
    ): UserProfileResponse

    /**
     * Retrofit URL-encodes the query, so spaces and symbols in the search text are safe to pass.
     */
    @GET("api/v1/messenger/users/search")
    suspend fun searchUsers(
        @Header("Authorization") token: String,
        @Query("q") query: String
    ): SearchResponse

    @POST("api/v1/messenger/contacts/match")
    suspend fun matchContacts(
        @Header("Authorization") token: String,
        @Body body: MatchContactsRequest
    ): SearchResponse

    // ── Chats ────────────────────────────────────────────────────────────────

    @GET("api/v1/messenger/chats")
    suspend fun getChats(
        @Header("Authorization") token: String,
        @Header("X-Background-Poll") backgroundPoll: String? = null
    ): ChatsResponse

    /**
     * Returns CreateChatResponse, which is typed separately from ChatInfoResponse.
     */
    @POST("api/v1/messenger/chats")
    suspend fun createChat(
        @Header("Authorization") token: String,
        @Body body: CreateChatRequest
    ): CreateChatResponse

    @GET("api/v1/messenger/saved")
    suspend fun getSavedChat(
        @Header("Authorization") token: String
    ): SavedChatResponse

    @GET("api/v1/messenger/chats/{id}")
    suspend fun getChatInfo(
        @Header("Authorization") token: String,
        @Path("id") chatId: String
    ): ChatInfoResponse

    /**
     * Only the non-null fields of PatchChatRequest reach the JSON, so one flag can change without
     * resending the other.
     */
    @PATCH("api/v1/messenger/chats/{id}")
    suspend fun patchChat(
        @Header("Authorization") token: String,
        @Path("id") chatId: String,
        @Body body: PatchChatRequest
    ): PatchChatResponse

    // ── Pins ─────────────────────────────────────────────────────────────────

    @GET("api/v1/messenger/chats/{id}/pins")
    suspend fun getPins(
        @Header("Authorization") token: String,
        @Path("id") chatId: String
    ): PinsResponse

    /**
     * pinChatMessage (chats/{id}/pin) and pinMessage (chats/{id}/pin-message) are separate
     * endpoints with different response types.
     */
    @POST("api/v1/messenger/chats/{id}/pin")
    suspend fun pinChatMessage(
        @Header("Authorization") token: String,
        @Path("id") chatId: String,
        @Body body: PinChatMessageRequest
    ): PinsResponse

    /**
     * Removes one pin named by messageId, and like the other pin calls it returns the chat's
     * PinsResponse.
     */
    @DELETE("api/v1/messenger/chats/{id}/pin/{messageId}")
    suspend fun unpinChatMessage(
        @Header("Authorization") token: String,
        @Path("id") chatId: String,
        @Path("messageId") messageId: String
    ): PinsResponse

    /**
     * The same pin path without the message segment, sent as a DELETE.
     */
    @DELETE("api/v1/messenger/chats/{id}/pin")
    suspend fun unpinAllChatMessages(
        @Header("Authorization") token: String,
        @Path("id") chatId: String
    ): PinsResponse

    // ── Presence ─────────────────────────────────────────────────────────────

    @POST("api/v1/messenger/presence")
    suspend fun setPresence(
        @Header("Authorization") token: String,
        @Body body: PresenceRequest
    ): SimpleResponse

    // ── Messages ────────────────────────────────────────────────────────────

    @GET("api/v1/messenger/chats/{id}/messages")
    suspend fun getMessages(
        @Header("Authorization") token: String,
        @Path("id") chatId: String,
        @Query("limit") limit: Int = 50,
        @Query("before") before: String? = null,
        @Query("readOnly") readOnly: Boolean = false,
        @Header("X-Background-Poll") backgroundPoll: String? = null
    ): MessagesResponse

    @POST("api/v1/messenger/chats/{id}/messages")
    suspend fun sendMessage(
        @Header("Authorization") token: String,
        @Path("id") chatId: String,
        @Body body: SendMessageRequest
    ): SendMessageResponse

    @HTTP(method = "PATCH", path = "api/v1/messenger/messages/{id}", hasBody = true)
    suspend fun editMessage(
        @Header("Authorization") token: String,
        @Path("id") messageId: String,
        @Body body: EditMessageRequest
    ): SimpleResponse

    @HTTP(method = "DELETE", path = "api/v1/messenger/messages/{id}", hasBody = true)
    suspend fun deleteMessage(
        @Header("Authorization") token: String,
        @Path("id") messageId: String,
        @Body body: DeleteMessageRequest
    ): SimpleResponse

    @POST("api/v1/messenger/messages/{id}/react")
    suspend fun reactMessage(
        @Header("Authorization") token: String,
        @Path("id") messageId: String,
        @Body body: ReactRequest
    ): SimpleResponse

    @POST("api/v1/messenger/chats/{id}/pin-message")
    suspend fun pinMessage(
        @Header("Authorization") token: String,
        @Path("id") chatId: String,
        @Body body: PinMessageRequest
    ): PinMessageResponse

    @POST("api/v1/messenger/chats/{id}/read")
    suspend fun markRead(
        @Header("Authorization") token: String,
        @Path("id") chatId: String,
        @Body body: MarkReadRequest
    ): SimpleResponse

    // ── Keys ─────────────────────────────────────────────────────────────────

    @POST("api/v1/messenger/keys")
    suspend fun savePublicKey(
        @Header("Authorization") token: String,
        @Body body: UploadKeyRequest
    ): SaveKeyResponse

    /**
     * Reads another user's public key by user id, the read side of savePublicKey.
     */
    @GET("api/v1/messenger/users/{id}/key")
    suspend fun getUserKey(
        @Header("Authorization") token: String,
        @Path("id") userId: String
    ): UserKeyResponse

    // ── Upload ───────────────────────────────────────────────────────────────

    @Multipart
    @POST("api/v1/messenger/upload")
    suspend fun upload(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part
    ): UploadResponse

    // ── Calls ────────────────────────────────────────────────────────────────

    @GET("api/v1/messenger/calls/ice")
    suspend fun getIceServers(
        @Header("Authorization") token: String
    ): IceConfigResponse

    /**
     * Kotlin callers that omit limit ask for 100 call records.
     */
    @GET("api/v1/messenger/calls")
    suspend fun getCalls(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int = 100
    ): CallsResponse

    companion object {
        /**
         * Retrofit requires a base URL ending in '/', and each relative path such as
         * api/v1/messenger/chats is resolved against it.
         */
        val BASE_URL: String get() = ServerHost.resolve("https://messenger-api.example/")

        /**
         * Each call builds a new Retrofit instance and proxy, so callers should create the API
         * once and reuse it.
         */
        fun create(): MessengerApi {
            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                // The client comes from SharedHttpClient.instance, so its settings apply to every
                // request made here.
                .client(SharedHttpClient.instance)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MessengerApi::class.java)
        }
    }
}
