/*
 * Uploads a file as multipart form data under the field name "file" and returns the URL the server
 * reports. If anything fails, the error is logged and null is returned.
 */
package com.lanletro.messenger.data.repo

import android.util.Log
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

suspend fun MessengerRepository.upload(file: File, mime: String): String? =
        runCatching {
            val body = MultipartBody.Part.createFormData(
                "file",
                file.name,
                file.asRequestBody(mime.toMediaTypeOrNull()),
            )
            api.upload(authHeader(), body).url
        }.getOrElse { Log.e("MessengerRepository", "upload failed", it); null }
