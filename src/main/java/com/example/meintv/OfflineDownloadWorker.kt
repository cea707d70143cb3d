/*
 * Downloads one queued offline item, whose id arrives in the worker's input data, into a partial
 * file, then moves it to its final file. Each state change goes to OfflineDownloadStore: state,
 * byte counts and error text. doWork reads the item and its source URL from the store and marks it
 * DOWNLOADING. It then tries to run as a foreground service and calls download on the IO
 * dispatcher. Network failures are retried a few times before the item is marked FAILED. Progress
 * goes to the store, to WorkManager progress data and, only when foreground start succeeded, to
 * the ongoing notification.
 */
package com.example.meintv

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class OfflineDownloadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val store = OfflineDownloadStore(appContext)
    /**
     * callTimeout 0 removes the limit on the whole call, so a long transfer is not cut off; each
     * write is still limited to 60 seconds.
     */
    private val client = MeinTvNetwork.client(60_000).newBuilder()
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    override suspend fun doWork(): Result {
        // A missing id or missing store entry fails at once and leaves the store unchanged,
        // because there is no item to mark.
        val downloadId = inputData.getString(KEY_DOWNLOAD_ID)
            ?: return Result.failure()
        val item = store.get(downloadId)
            ?: return Result.failure()
        val sourceUrl = store.readSecretUrl(downloadId)
            ?: run {
                store.update(downloadId) {
                    it.copy(
                        state = OfflineDownloadState.FAILED,
                        error = "Download-Adresse konnte nicht entschlüsselt werden."
                    )
                }
                return Result.failure()
            }

        return try {
            store.update(downloadId) { it.copy(state = OfflineDownloadState.DOWNLOADING, error = null) }
            // The store is read again so the first notification reflects the DOWNLOADING state. If
            // that read returns null, the earlier snapshot is used.
            val currentItem = store.get(downloadId) ?: item
            // Falls Android den Foreground-Service abweist, läuft der Download
            // trotzdem als normale Hintergrundarbeit weiter und bricht nicht ab.
            val foregroundReady = tryStartForeground(currentItem)
            withContext(Dispatchers.IO) {
                download(downloadId, sourceUrl, foregroundReady)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than caught by the generic handler below, so
            // WorkManager sees a stopped worker and the item is not marked FAILED.
            throw error
        } catch (error: IOException) {
            // runAttemptCount starts at 0, so attempts 0, 1 and 2 are retried and the fourth run,
            // with count 3, marks the item FAILED.
            if (runAttemptCount < 3) {
                store.update(downloadId) {
                    it.copy(
                        state = OfflineDownloadState.QUEUED,
                        error = "Verbindung unterbrochen – neuer Versuch…"
                    )
                }
                Result.retry()
            } else {
                store.update(downloadId) {
                    it.copy(
                        state = OfflineDownloadState.FAILED,
                        error = error.message ?: "Download fehlgeschlagen."
                    )
                }
                Result.failure()
            }
        } catch (error: Exception) {
            store.update(downloadId) {
                it.copy(
                    state = OfflineDownloadState.FAILED,
                    error = error.message ?: "Download fehlgeschlagen."
                )
            }
            Result.failure()
        }
    }

    suspend fun download(
        downloadId: String,
        sourceUrl: String,
        foregroundReady: Boolean
    ): Result {
        // The partial file length decides where to resume. With 1000 bytes already on disk, the
        // request asks for "bytes=1000-".
        var item = store.get(downloadId) ?: return Result.failure()
        val partFile = store.partFile(downloadId)
        val startBytes = if (partFile.exists()) partFile.length() else 0L

        val requestBuilder = Request.Builder()
            .url(sourceUrl)
            .header("User-Agent", MeinTvNetwork.userAgent())
            .header("Accept-Encoding", "identity")
        if (startBytes > 0L) {
            requestBuilder.header("Range", "bytes=$startBytes-")
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                // 416 means the stored offset is not valid for the resource. The partial file and
                // counters are reset, and the IOException sends doWork into its retry path, which
                // counts as an attempt.
                if (response.code == 416 && startBytes > 0L) {
                    partFile.delete()
                    store.update(downloadId) { it.copy(bytesDownloaded = 0L, totalBytes = 0L) }
                    throw IOException("Download wird neu gestartet.")
                }
                throw IOException("Serverfehler ${response.code}")
            }

            val body = response.body ?: throw IOException("Leere Serverantwort")
            // Only a 206 continues the file. A 200 to a ranged request carries the whole body, so
            // the old partial data is deleted and counting restarts at 0.
            val append = startBytes > 0L && response.code == 206
            val resumedAt = if (append) startBytes else {
                if (startBytes > 0L) partFile.delete()
                0L
            }

            // The total comes from "bytes 1000-4999/5000" as 5000. Otherwise it is the
            // Content-Length plus the resume offset, so 4000 + 1000 gives 5000. If neither is
            // known, it is 0.
            val total = parseTotalBytes(response.header("Content-Range"))
                ?: body.contentLength().takeIf { it > 0L }?.plus(resumedAt)
                ?: 0L
            var downloaded = resumedAt
            var lastPublish = 0L
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)

            body.byteStream().use { input ->
                FileOutputStream(partFile, append).buffered().use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        // Checking after each read lets cancellation stop the loop mid-transfer.
                        // Because the check comes before the end-of-stream break, cancellation
                        // during the last read still throws.
                        currentCoroutineContext().ensureActive()
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        // lastPublish starts at 0, so the first chunk publishes immediately. After
                        // that, store writes and notifications happen at most every 700 ms.
                        if (now - lastPublish >= 700L) {
                            lastPublish = now
                            // If the store returns null, the previous item is kept so the progress
                            // data and notification still have values.
                            item = store.update(downloadId) {
                                it.copy(
                                    state = OfflineDownloadState.DOWNLOADING,
                                    bytesDownloaded = downloaded,
                                    totalBytes = total,
                                    error = null
                                )
                            } ?: item
                            setProgress(
                                workDataOf(
                                    "bytes" to downloaded,
                                    "total" to total,
                                    "percent" to item.percent
                                )
                            )
                            if (foregroundReady) updateForegroundNotification(item)
                        }
                    }
                    output.flush()
                }
            }

            // The item is re-read because the final file location is derived from it.
            item = store.get(downloadId) ?: item
            val finalFile = store.finalFile(item)
            if (finalFile.exists()) finalFile.delete()
            // If renaming fails, the content is copied and the partial file removed, so only the
            // final file remains.
            if (!partFile.renameTo(finalFile)) {
                partFile.copyTo(finalFile, overwrite = true)
                partFile.delete()
            }
            val completedBytes = finalFile.length()
            item = store.update(downloadId) {
                it.copy(
                    state = OfflineDownloadState.COMPLETED,
                    bytesDownloaded = completedBytes,
                    totalBytes = if (total > 0L) total else completedBytes,
                    error = null
                )
            } ?: item
            if (foregroundReady) updateForegroundNotification(item, completed = true)
            return Result.success()
        }
    }


    /**
     * Returns false only for a foreground-start restriction. Any other exception propagates to
     * doWork, where it marks the item FAILED.
     */
    private suspend fun tryStartForeground(item: OfflineDownloadItem): Boolean {
        return try {
            setForeground(createForegroundInfo(item))
            true
        } catch (error: Exception) {
            if (isForegroundStartRestriction(error)) {
                // Foreground start not allowed; the transfer continues as regular background work.
                false
            } else {
                throw error
            }
        }
    }

    /**
     * Walks the cause chain. It matches the dedicated exception type on Android 12 and later, and
     * on any version matches known message fragments.
     */
    private fun isForegroundStartRestriction(error: Throwable?): Boolean {
        var cursor: Throwable? = error
        while (cursor != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && cursor is ForegroundServiceStartNotAllowedException) {
                return true
            }
            val message = cursor.message.orEmpty()
            if (message.contains("mAllowStartForeground false", ignoreCase = true) ||
                message.contains("startForegroundService() not allowed", ignoreCase = true) ||
                message.contains("ForegroundServiceStartNotAllowedException", ignoreCase = true)
            ) {
                return true
            }
            cursor = cursor.cause
        }
        return false
    }

    private fun updateForegroundNotification(
        item: OfflineDownloadItem,
        completed: Boolean = false
    ) {
        applicationContext.getSystemService(NotificationManager::class.java)
            .notify(notificationId(item), createNotification(item, completed))
    }

    private fun parseTotalBytes(contentRange: String?): Long? {
        if (contentRange == null) return null
        val suffix = contentRange.substringAfterLast('/', missingDelimiterValue = "")
        return suffix.toLongOrNull()?.takeIf { it > 0L }
    }

    private fun createForegroundInfo(item: OfflineDownloadItem): ForegroundInfo {
        val notification = createNotification(item)
        val id = notificationId(item)
        // From Android 10 on, the foreground service is declared as a data-sync type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id, notification)
        }
    }

    private fun createNotification(
        item: OfflineDownloadItem,
        completed: Boolean = false
    ): Notification {
        createNotificationChannel()
        val context = applicationContext
        val intent = Intent(context, DownloadsActivity::class.java).apply {
            putExtra("profile_id", item.profileId)
        }
        // The request code comes from the item id, so each download gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the profile extra on reuse.
        val pendingIntent = PendingIntent.getActivity(
            context,
            item.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val text = when {
            completed -> UiText.detail(context, "Offline verfügbar", "Available offline")
            item.totalBytes > 0L -> "${item.percent}% • ${OfflineDownloadStore.formatBytes(item.bytesDownloaded)} / ${OfflineDownloadStore.formatBytes(item.totalBytes)}"
            else -> UiText.detail(context, "Wird heruntergeladen…", "Downloading…")
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.meintv_icon)
            .setContentTitle(item.title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(!completed)
            .setAutoCancel(completed)
            .setContentIntent(pendingIntent)
            .setProgress(if (item.totalBytes > 0L) 100 else 0, if (item.totalBytes > 0L) item.percent else 0, item.totalBytes <= 0L)
            .build()
    }

    /**
     * Masking with 0xfff keeps ids between 41000 and 45095. The same item always maps to the same
     * notification, so updates replace it.
     */
    private fun notificationId(item: OfflineDownloadItem): Int = 41_000 + (item.id.hashCode() and 0xfff)

    private fun createNotificationChannel() {
        // Channels exist only from Android 8. The early return on an existing channel keeps the
        // per-notification call from recreating it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Tivexa Downloads",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Fortschritt von Offline-Downloads" }
        )
    }

    companion object {
        /**
         * Input data key under which the enqueuer must pass the store id of the download.
         */
        const val KEY_DOWNLOAD_ID = "download_id"
        private const val CHANNEL_ID = "meintv_downloads"
    }
}
