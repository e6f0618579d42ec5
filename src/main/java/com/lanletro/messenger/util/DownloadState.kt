/*
 * Models the APK download as idle, downloading with a percent, finished with a file, or failed
 * with text.
 */
package com.lanletro.messenger.util

import java.io.File

sealed interface DownloadState {
  data object Idle : DownloadState
  data class Downloading(val progress: Int) : DownloadState
  data class Done(val file: File) : DownloadState
  data class Error(val message: String) : DownloadState
}
