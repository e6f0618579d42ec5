/*
 * Uploads a file to the API as a multipart form part named "file", with the file's own name and
 * the given MIME type, and returns the server response, or null after logging when anything
 * throws.
 */
package com.lanletro.messenger.data.repo

import android.util.Log
import com.lanletro.messenger.data.model.UploadResponse
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun MessengerRepository.uploadFullRequest(file: File, mime: String): UploadResponse? {
    return try {
        // An unparseable MIME string gives a null media type instead of an exception.
        val body = file.asRequestBody(mime.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        api.upload(authHeader(), part)
    } catch (e: Throwable) {
        Log.e("MessengerRepository", "upload full failed", e)
        null
    }
}
