/*
 * Drives offline downloads. It checks a stream request, stores a QUEUED item and its stream URL in
 * OfflineDownloadStore, then schedules a unique WorkManager job named from the item id that runs
 * OfflineDownloadWorker. Pause, resume and delete act on the same id: they change the stored
 * record and cancel or replace that job. A Wi-Fi-only preference picks the job's network
 * constraint. Changing it re-schedules every QUEUED item so the new constraint applies. A
 * completed item is played through a PlayerActivity intent that points at its local file.
 */
package com.example.meintv

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

object OfflineDownloadManager {
    private const val SETTINGS_PREFS = "offline_download_settings"
    private const val KEY_WIFI_ONLY = "wifi_only"
    /**
     * Each job's unique name and second tag are this prefix plus the download id, so one download
     * has at most one live job.
     */
    private const val WORK_PREFIX = "offline_download_"
    private const val NOTIFICATION_PERMISSION_REQUEST = 7014

    fun wifiOnly(context: Context): Boolean =
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_WIFI_ONLY, false)

    /**
     * The preference is saved before re-queueing, because enqueueExisting reads it again to choose
     * the network type.
     */
    fun setWifiOnly(context: Context, enabled: Boolean) {
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_WIFI_ONLY, enabled).apply()
        restartQueued(context)
    }

    /**
     * Covers the items of all profiles, not just the active one, and touches only QUEUED items;
     * paused, failed or completed ones keep their state.
     */
    fun restartQueued(context: Context) {
        OfflineDownloadStore(context).allProfiles()
            .filter { it.state == OfflineDownloadState.QUEUED }
            .forEach { enqueueExisting(context, it) }
    }

    fun enqueueMovie(context: Context, item: MediaEntry): Result<OfflineDownloadItem> = enqueue(
        context, OfflineDownloadRequest(item.sourceId, item.id, item.name,
            UiText.detail(context, "Film", "Movie"), item.logo,
            item.streamUrl.orEmpty(), item.containerExtension, "movie")
    )

    fun enqueueEpisode(
        context: Context,
        sourceId: String,
        seriesName: String,
        seriesLogo: String?,
        episode: Episode
    ): Result<OfflineDownloadItem> {
        // Season and episode numbers are zero-padded to two digits, so season 1 episode 5 gives
        // "S01E05"; larger numbers are left unpadded.
        val code = "S${episode.season.toString().padStart(2, '0')}E${episode.episodeNumber.toString().padStart(2, '0')}"
        return enqueue(
            context, OfflineDownloadRequest(
                sourceId = sourceId, mediaId = episode.id,
                title = "$seriesName • $code",
                subtitle = episode.title.ifBlank { code },
                logo = seriesLogo, streamUrl = episode.streamUrl, extension = episode.containerExtension,
                contentType = "episode"
            )
        )
    }

    /**
     * Any failed require or store error comes back as a failed Result instead of being thrown to
     * the caller.
     */
    fun enqueue(context: Context, request: OfflineDownloadRequest): Result<OfflineDownloadItem> = runCatching {
        require(request.streamUrl.isNotBlank()) { "Keine Download-Adresse verfügbar." }
        // Rejects HLS when either the extension or the URL path before any query ends in m3u8.
        require(!looksLikeHls(request.streamUrl, request.extension)) {
            "HLS/m3u8 wird in der ersten Offline-Version noch nicht unterstützt."
        }
        val store = OfflineDownloadStore(context)
        val activeProfile = ProfileStore(context).activeProfileId()
        val previous = store.findByMedia(request.sourceId, request.mediaId)
        // A completed item whose file still exists is returned unchanged and nothing is queued; if
        // the file is gone, it is downloaded again.
        if (previous?.state == OfflineDownloadState.COMPLETED &&
            store.finalFile(previous).exists()) return@runCatching previous
        // Reusing the earlier id keeps the same job name and part file, so a retried download
        // lines up with its earlier attempt.
        val id = previous?.id ?: OfflineDownloadStore.createId(
            activeProfile, request.sourceId, request.mediaId, request.streamUrl
        )
        val ext = sanitizeExtension(request.extension, request.streamUrl)
        val now = System.currentTimeMillis()
        // Earlier byte counts and creation time carry over, so an interrupted download keeps its
        // progress figures.
        val queued = OfflineDownloadItem(
            id = id, sourceId = request.sourceId, mediaId = request.mediaId,
            title = request.title, subtitle = request.subtitle, logo = request.logo,
            extension = ext, contentType = request.contentType,
            state = OfflineDownloadState.QUEUED, bytesDownloaded = previous?.bytesDownloaded ?: 0L,
            totalBytes = previous?.totalBytes ?: 0L, createdAtMs = previous?.createdAtMs ?: now,
            updatedAtMs = now, profileId = activeProfile
        )
        // The record and URL are stored before the job is queued, because the job's input data
        // holds only the id.
        store.put(queued)
        store.saveSecretUrl(id, request.streamUrl)
        enqueueExisting(context, queued)
        queued
    }

    /**
     * The state is set to PAUSED before the job is cancelled, so the record never shows an active
     * state for work that no longer exists.
     */
    fun pause(context: Context, id: String) {
        OfflineDownloadStore(context).update(id) { it.copy(state = OfflineDownloadState.PAUSED, error = null) }
        WorkManager.getInstance(context).cancelUniqueWork(workName(id))
    }

    fun resume(context: Context, id: String): Result<Unit> = runCatching {
        val store = OfflineDownloadStore(context)
        val item = store.get(id) ?: error("Download nicht gefunden.")
        // Without a stored URL the item stays in its current state and no job is queued.
        require(store.readSecretUrl(id) != null) { "Download-Adresse konnte nicht wiederhergestellt werden." }
        store.put(item.copy(state = OfflineDownloadState.QUEUED, updatedAtMs = System.currentTimeMillis(), error = null))
        // The pre-update item is passed in, but enqueueExisting uses only its id.
        enqueueExisting(context, item)
    }

    fun delete(context: Context, id: String) {
        val store = OfflineDownloadStore(context)
        val item = store.get(id)
        // The job is cancelled before its files are deleted. The final file can only be located
        // from the stored item, so when no record exists, only the part file is removed.
        WorkManager.getInstance(context).cancelUniqueWork(workName(id))
        store.partFile(id).delete()
        item?.let { store.finalFile(it).delete() }
        store.remove(id)
    }

    fun playbackIntent(context: Context, item: OfflineDownloadItem): Intent? {
        val file = OfflineDownloadStore(context).finalFile(item)
        // Returns null unless the file exists and the state is COMPLETED, so a leftover file from
        // an unfinished download is not played.
        if (!file.exists() || item.state != OfflineDownloadState.COMPLETED) return null
        return Intent(context, PlayerActivity::class.java)
            .putExtra("name", item.title)
            .putExtra("url", Uri.fromFile(file).toString())
            .putExtra("kind", "VOD")
            .putExtra("description",
                UiText.detail(context, "Offline gespeichert • ${item.subtitle}", "Saved offline • ${item.subtitle}"))
            .putExtra("offline_download_id", item.id)
    }

    fun requestNotificationPermissionIfNeeded(activity: Activity) {
        // The runtime notification permission exists only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST
            )
        }
    }

    private fun enqueueExisting(context: Context, item: OfflineDownloadItem) {
        // UNMETERED holds the job until an unmetered network such as Wi-Fi is available; otherwise
        // any connection suffices.
        val network = if (wifiOnly(context)) NetworkType.UNMETERED else NetworkType.CONNECTED
        val work = OneTimeWorkRequestBuilder<OfflineDownloadWorker>()
            .setInputData(workDataOf("download_id" to item.id))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build())
            .addTag("offline_download").addTag(workName(item.id))
            .build()
        // Ersetzt einen bereits eingereihten Auftrag für denselben Download.
        WorkManager.getInstance(context).enqueueUniqueWork(workName(item.id), ExistingWorkPolicy.REPLACE, work)
    }

    private fun workName(id: String): String = WORK_PREFIX + id
    private fun looksLikeHls(url: String, extension: String?): Boolean =
        extension.equals("m3u8", ignoreCase = true) || url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
    /**
     * Prefers the given extension, using the part after its last dot: "video.MKV" gives "mkv".
     * Otherwise it uses the URL path before any query. A value that is not 2 to 6 lowercase
     * letters or digits falls back to "mp4", so a path without a dot yields "mp4".
     */
    private fun sanitizeExtension(extension: String?, url: String): String {
        val fromExtension = extension?.substringAfterLast('.')?.lowercase()
            ?.takeIf { it.matches(Regex("[a-z0-9]{2,6}")) }
        if (fromExtension != null) return fromExtension
        val fromUrl = url.substringBefore('?').substringAfterLast('.', "").lowercase()
        return fromUrl.takeIf { it.matches(Regex("[a-z0-9]{2,6}")) } ?: "mp4"
    }
}
