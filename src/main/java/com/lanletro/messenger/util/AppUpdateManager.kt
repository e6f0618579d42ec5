/*
 * Polls an update endpoint on a background thread and exposes the result and user-facing messages
 * through state flows. It then downloads the APK with progress reporting and hands it to the
 * system installer only after its package name and signing certificates match the running app. The
 * usual order is checkForUpdates, then collecting available, then downloadApk from a coroutine,
 * then passing the returned file to installApk. Dismissed versions are remembered per version code
 * in private preferences and only suppress silent checks.
 */
package com.lanletro.messenger.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log

import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.lanletro.messenger.BuildConfig
import com.lanletro.messenger.data.remote.ServerHost

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Checks the update server for a newer messenger build, downloads the APK and starts its installation.
 */
class AppUpdateManager(private val context: Context) {

  /**
   * Holds one boolean per dismissed version code; dismissUpdate writes it and checkForUpdates
   * reads it.
   */
  private val prefs = context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)

  /**
   * Written from the background check thread; because StateFlow conflates, collectors only see the
   * latest offer, and null means nothing is offered.
   */
  val available = MutableStateFlow<UpdateInfo?>(null)
  /**
   * One-shot status text for the UI that stays set until consumeMessage clears it; setting an
   * identical string again is not re-emitted, because StateFlow drops equal values.
   */
  val message = MutableStateFlow<String?>(null)
  private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
  val downloadState: StateFlow<DownloadState> = _downloadState

  /**
   * Both callbacks are invoked on the check thread, not the main thread, so UI work inside them
   * must be posted.
   */
  var onUpdateAvailable: ((UpdateInfo) -> Unit)? = null
  var onUpdateNotAvailable: (() -> Unit)? = null

  /**
   * notifyUi true means a user-initiated check, where the no-update message is shown and dismissed
   * versions are still offered. With false, a miss is silent and a dismissed version reaches only
   * onUpdateAvailable, not available.
   */
  fun checkForUpdates(notifyUi: Boolean = true) {
    Thread {
      try {
        val info = fetchUpdate() ?: run {
          if (notifyUi) {
            message.value = "Обновлений не найдено. У вас актуальная версия"
            onUpdateNotAvailable?.invoke()
          }
          return@Thread
        }
        val dismissed = prefs.getBoolean("dismissed_messenger_v${info.versionCode}", false)
        if (notifyUi || !dismissed) {
          available.value = info
        }
        // Fires even for a dismissed version during a silent check.
        onUpdateAvailable?.invoke(info)
      } catch (t: Throwable) {
        Log.e(TAG, "Update check failed", t)
        message.value = "Не удалось проверить обновления"
      }
    }.apply {
      name = "ota-check-messenger"
      // Daemon, so a pending check never keeps the JVM alive on its own.
      isDaemon = true
      start()
    }
  }

  /**
   * Returns null for a non-200 response, an empty body or a version code not above the threshold;
   * network and parsing exceptions propagate to checkForUpdates.
   */
  private fun fetchUpdate(): UpdateInfo? {
    val url = URL("$BASE_URL$CHECK_PATH")
    val conn = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      connectTimeout = 10_000
      readTimeout = 15_000
      setRequestProperty("User-Agent", "PlusMessenger/1.0")
    }
    return try {
      if (conn.responseCode != 200) return null
      val body = conn.inputStream.bufferedReader().use { it.readText() }
      val info = Gson().fromJson(body, UpdateInfo::class.java) ?: return null
      // Only builds newer than the running version code count as an update
      if (info.versionCode <= BuildConfig.VERSION_CODE) null else info
    } finally {
      // Runs on every path, including the early null return after the status check.
      conn.disconnect()
    }
  }

  /**
   * Runs on the IO dispatcher and reports progress through downloadState; it returns the file on
   * success, or null after setting Error.
   */
  suspend fun downloadApk(apkUrl: String): File? = withContext(Dispatchers.IO) {
    _downloadState.value = DownloadState.Downloading(0)
    var conn: HttpURLConnection? = null
    try {
      // A blank URL from the server falls back to the fixed APK address.
      val safeUrl = apkUrl.takeIf { it.isNotBlank() } ?: FALLBACK_APK
      conn = (URL(safeUrl).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 30_000
        readTimeout = 120_000
        instanceFollowRedirects = true
        setRequestProperty("User-Agent", "PlusMessenger/1.0")
      }
      if (conn.responseCode != 200) {
        _downloadState.value = DownloadState.Error("Сервер вернул ${conn.responseCode}")
        return@withContext null
      }
      // Can be -1 when the server sends no length, in which case progress stays at 0 until Done.
      val total = conn.contentLengthLong
      // Prefers app-specific external storage and falls back to an internal downloads folder when
      // that is unavailable.
      val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        ?: File(context.filesDir, "downloads").also { it.mkdirs() }
      dir.mkdirs()
      // The fixed name means each download overwrites the previous APK.
      val out = File(dir, "plus-messenger.apk")
      conn.inputStream.use { input ->
        FileOutputStream(out).use { fos ->
          val buffer = ByteArray(16_384)
          var downloaded = 0L
          while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            fos.write(buffer, 0, read)
            downloaded += read
            // Example: 4,000,000 of 16,000,000 bytes gives 400,000,000 / 16,000,000 = 25 percent;
            // multiplying in Long before dividing keeps integer division from truncating to 0.
            if (total > 0) {
              _downloadState.value = DownloadState.Downloading(
                ((downloaded * 100) / total).toInt()
              )
            }
          }
          fos.flush()
        }
      }
      _downloadState.value = DownloadState.Done(out)
      out
    } catch (t: Throwable) {
      Log.e(TAG, "APK download failed", t)
      _downloadState.value = DownloadState.Error("Ошибка загрузки")
      null
    } finally {
      // A refused status or a failed read leaves no connection open either.
      conn?.disconnect()
    }
  }

  /**
   * Deletes a file that fails the signature check, otherwise opens the installer through a
   * FileProvider content URI, which needs a provider registered under the packageName.fileprovider
   * authority.
   */
  fun installApk(apkFile: File) {
    if (!apkFile.exists()) {
      message.value = "Файл обновления не найден"
      return
    }
    try {
      if (!isSignedLikeThisApp(apkFile)) {
        Log.e(TAG, "Downloaded APK does not match this app's package or signing certificate")
        apkFile.delete()
        message.value = "Не удалось проверить подпись обновления"
        return
      }
      val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        apkFile
      )
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Needed because context may not be an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    } catch (t: Throwable) {
      Log.e(TAG, "Failed to start install", t)
      message.value = "Не удалось запустить установку"
    }
  }

  @Suppress("DEPRECATION")
  private fun isSignedLikeThisApp(apkFile: File): Boolean {
    val pm = context.packageManager
    val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
      ?: return false
    if (archive.packageName != context.packageName) return false
    val archiveSigs = archive.signatures?.toSet().orEmpty()
    val installedSigs = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
      .signatures?.toSet().orEmpty()
    return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
  }

  /**
   * Keyed by version code, so a later release is offered again in silent checks.
   */
  fun dismissUpdate(versionCode: Int) {
    prefs.edit().putBoolean("dismissed_messenger_v$versionCode", true).apply()
  }

  /**
   * Call after showing a message so it is not shown twice and the next equal text emits again.
   */
  fun consumeMessage() { message.value = null }

  companion object {
    private const val TAG = "AppUpdateManager"
    private val BASE_URL get() = ServerHost.resolve("https://updates.example")
    private const val CHECK_PATH = "/api/v1/app/version?app=messenger"
    private val FALLBACK_APK get() = ServerHost.resolve("https://updates.example/downloads/messenger.apk")
    private const val APP_NAME = "messenger"
  }
}
