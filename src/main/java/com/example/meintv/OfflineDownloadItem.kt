/*
 * Holds one offline download's record (media, state, byte progress, timestamps, error, owning
 * profile) and derives the progress percent and readiness from it.
 */
package com.example.meintv

data class OfflineDownloadItem(
    val id: String,
    val sourceId: String,
    val mediaId: String,
    val title: String,
    val subtitle: String,
    val logo: String?,
    val extension: String,
    val contentType: String,
    val state: OfflineDownloadState,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val createdAtMs: Long = System.currentTimeMillis(),
    val updatedAtMs: Long = System.currentTimeMillis(),
    val error: String? = null,
    val profileId: String = "default"
) {
    /**
     * Gives 0 while the total is unknown or zero, and is clamped to 0..100; 512 of 2048 bytes
     * gives 25.
     */
    val percent: Int
        get() = if (totalBytes <= 0L) 0 else ((bytesDownloaded * 100L) / totalBytes).coerceIn(0L, 100L).toInt()

    val isReady: Boolean
        get() = state == OfflineDownloadState.COMPLETED
}
