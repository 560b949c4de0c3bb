/*
 * Creates one Media3 SimpleCache on the first call and returns the same object on every later
 * call. get is synchronized because a second SimpleCache on the same folder would throw.
 */
package com.tellemex.ui.components

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

// Process-wide Media3 disk cache for played videos with LRU eviction.
@UnstableApi
object VideoPlaybackCache {
    /**
     * 256 MiB, computed as 256 × 1024 × 1024 bytes; past this size, the least recently used spans
     * are evicted.
     */
    private const val MAX_BYTES = 256L * 1024 * 1024
    private var instance: SimpleCache? = null

    /**
     * Only the first call's context matters: its cacheDir fixes the folder, and its application
     * context backs the index database.
     */
    @Synchronized
    fun get(context: Context): SimpleCache = instance ?: SimpleCache(
        File(context.cacheDir, "watched-videos"),
        LeastRecentlyUsedCacheEvictor(MAX_BYTES),
        StandaloneDatabaseProvider(context.applicationContext),
    ).also { instance = it }
}
