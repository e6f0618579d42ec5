/*
 * Starts the process: it records the application instance, sets up the service locator, shared
 * HTTP client and notification channels, reconnects and re-registers push when a saved login
 * exists, schedules background work, and acts as Coil's image-loader factory. Crash reporting
 * works in two halves. An uncaught-exception handler writes one JSON report into internal storage
 * and then hands the crash to the previous handler. On the next start that file is posted and
 * deleted only after a successful response. The order in onCreate matters, because later steps
 * depend on the context and HTTP client set up by earlier ones.
 */
package com.lanletro.messenger

import android.app.Application
import android.os.Build
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.lanletro.messenger.data.remote.ServerHost
import com.lanletro.messenger.data.remote.SharedHttpClient
import com.lanletro.messenger.push.PushTokenManager
import com.lanletro.messenger.util.Prefs
import com.lanletro.messenger.work.MessengerWorkScheduler
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val TAG = "MessengerApp"

/**
 * Application-level entry point.
 *
 * Initialises the app-wide singletons ([AppContainer]), the shared HTTP
 * client, notification channels, background work, image loading and
 * crash reporting.
 */
class MessengerApp : Application(), ImageLoaderFactory {

    companion object {
        /**
         * Volatile so that a caller on another thread sees the instance set in onCreate;
         * getInstance returns null before onCreate has run.
         */
        @Volatile private var instance: MessengerApp? = null
        fun getInstance(): MessengerApp? = instance
    }

    // ── Singletons ──────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        instance = this
        Log.d(TAG, "Lanletro started")
        // Must come before AppContainer.onLoggedIn below, which returns silently when no context
        // has been stored yet.
        AppContainer.init(this)
        SharedHttpClient.init(this)
        NotificationHelper.ensureChannels(this)

        // If user already signed in (token persisted), connect the
        // socket and make sure the push token is registered.
        if (Prefs(this).isLoggedIn) {
            AppContainer.onLoggedIn()
            PushTokenManager.ensureRegistered(this)
        }

        // Schedule background work.
        MessengerWorkScheduler.schedule(this)

        // Crash reporting
        installCrashHandler()
        // Runs after SharedHttpClient.init, because crashClient is derived from the shared
        // client's instance when it is first used here.
        sendPendingCrashReport()
    }

    // ── Coil image loader — memory + disk LRU caches ────────────────────
    //
    // The memory cache is bounded to ~15 % of heap (4–48 MB) and the disk
    // cache to 64 MB.

    override fun newImageLoader(): ImageLoader {
        // For example, a 256 MB heap gives 38.4 MB, which is kept; 512 MB gives 76.8 MB, clamped
        // to 48 MB; 16 MB gives 2.4 MB, raised to 4 MB. The 48 MB ceiling keeps the later toInt
        // within range.
        val memoryCacheBytes = (Runtime.getRuntime().maxMemory() * 0.15)
            .toLong()
            .coerceIn(4 * 1024 * 1024L, 48 * 1024 * 1024L)
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizeBytes(memoryCacheBytes.toInt())
                    .build()
            }
            .diskCache {
                // mkdirs makes sure the directory exists before Coil uses it; its result is
                // ignored, so a directory that already exists is fine.
                val dir = File(cacheDir, "image_cache").apply { mkdirs() }
                DiskCache.Builder()
                    .directory(dir)
                    .maxSizeBytes(64L * 1024 * 1024)
                    .build()
            }
            .crossfade(true)
            .build()
    }
    // ── Crash reporting ──────────────────────────────────────────────

    private val crashClient: OkHttpClient by lazy {
        // newBuilder reuses the shared client's settings while replacing the timeouts for this one
        // upload.
        SharedHttpClient.instance.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private val crashJson = "application/json; charset=utf-8".toMediaType()
    private val crashUrl get() = ServerHost.resolve("https://reports.example/api/v1/crash-report.php")
    /**
     * A getter rather than a stored value, so it reads filesDir when used and always points at the
     * same single file.
     */
    private val crashFile get() = File(filesDir, "pending_crash.json")

    private fun installCrashHandler() {
        // Captured before replacement so the previous handler can still be called after the report
        // is saved.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val now = System.currentTimeMillis()
                val json = JSONObject().apply {
                    put("app", "Lanletro")
                    put("versionName", BuildConfig.VERSION_NAME)
                    put("versionCode", BuildConfig.VERSION_CODE)
                    put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
                    put("androidVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    put("stackTrace", Log.getStackTraceString(throwable))
                    put("timestamp", now)
                }
                // Only the latest crash is kept, because writeText overwrites any report that has
                // not yet been sent.
                crashFile.writeText(json.toString())
            } catch (e: Throwable) {
                // Errors while building or writing the report are only logged, so they never keep
                // the crash from reaching the previous handler.
                Log.e(TAG, "Failed to persist crash report", e)
            } finally {
                // finally makes this delegation happen whether or not saving succeeded; when there
                // was no previous handler, nothing more is done here.
                defaultHandler?.uncaughtException(thread, throwable)
            }
        }
    }

    private fun sendPendingCrashReport() {
        val file = crashFile
        if (!file.exists()) return
        // A standalone IO scope, not tied to any lifecycle, keeps the blocking execute call off
        // the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val body = file.readText().toRequestBody(crashJson)
                val request = Request.Builder()
                    .url(crashUrl)
                    .post(body)
                    .header("User-Agent", "PlusMessenger/${BuildConfig.VERSION_NAME}")
                    .build()
                // use closes the response; a non-success status leaves the file in place, so it is
                // retried on the next launch.
                crashClient.newCall(request).execute().use { resp ->
                    if (resp.isSuccessful) {
                        file.delete()
                        Log.d(TAG, "Crash report sent")
                    }
                }
            } catch (e: Throwable) {
                // Network and read failures are logged only, and the file is kept for another
                // attempt at the next start.
                Log.w(TAG, "Failed to send pending crash report", e)
            }
        }
    }
}
