/*
 * Supplies one OkHttpClient to all callers so they share pooled connections and, if init succeeded
 * first, an HTTP response cache under the app's cache directory.
 */
package com.lanletro.messenger.data.remote

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * App-wide [OkHttpClient] singleton with a shared connection pool and an
 * optional disk cache. The client is built lazily on the first
 * getInstance() call; the disk cache is only used if init() ran before that.
 */
object SharedHttpClient {

    /**
     * Keeps at most six idle connections, each closed after five idle minutes.
     */
    private val connectionPool = ConnectionPool(6, 5, TimeUnit.MINUTES)

    @Volatile private var diskCache: Cache? = null
    fun init(context: Context) {
        if (diskCache == null) {
            synchronized(this) {
                if (diskCache == null) {
                    // The cache holds 8 MiB (8,388,608 bytes); if building it throws, diskCache
                    // stays null, the client runs uncached, and a later init call tries again.
                    diskCache = runCatching {
                        Cache(
                            directory = File(context.cacheDir, "http_cache"),
                            maxSize = 8L * 1024 * 1024
                        )
                    }.getOrNull()
                }
            }
        }
    }

    /**
     * Allows 20 seconds to connect and 60 seconds for reads and writes, and retries requests after
     * connection failures.
     */
    @get:JvmName("sharedInstance") val instance: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectionPool(connectionPool)
            .cache(diskCache)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun getInstance(): OkHttpClient = instance
}
