package com.example.meintv

import android.app.Application
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

class MeinTvApplication : Application(), ImageLoaderFactory, Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        PerfMetrics.begin("App start")
        // Runs before the preloader so later client() calls find a context; client() throws
        // without one.
        MeinTvNetwork.initialize(this)
        StartupPreloader.start(this)
        // Alarms do not outlive a reboot or an update; the stored reminders are armed again.
        ProgramReminderScheduler.rescheduleAll(this)
    }

    /**
     * The memory cache takes 20% of the app's available memory, and the disk cache is capped at
     * 256 MiB (268,435,456 bytes).
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.20)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("tivexa_image_cache"))
                    .maxSizeBytes(256L * 1024L * 1024L)
                    .build()
            }
            .crossfade(false)
            .build()
    }

    /**
     * WorkManager starts on demand from this configuration: the app's manifest declares no
     * startup provider that would initialise it (OfflineDownloadManager enqueues the downloads).
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
