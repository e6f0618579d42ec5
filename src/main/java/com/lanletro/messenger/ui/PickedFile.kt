package com.lanletro.messenger.ui

import java.io.File

/** A picked file with its MIME type, display name and size in bytes. */
data class PickedFile(val file: File, val mime: String, val name: String, val size: Long)
