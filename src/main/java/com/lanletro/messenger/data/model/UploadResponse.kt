/*
 * Uploaded file's url, with kind defaulting to file and size to 0.
 */
package com.lanletro.messenger.data.model

data class UploadResponse(
    val url: String,
    val kind: String = "file",
    val mimetype: String? = null,
    val size: Long = 0
)
