/*
 * Bundles an item's ids, display text, stream URL and optional logo and extension.
 */
package com.example.meintv

data class OfflineDownloadRequest(
    val sourceId: String,
    val mediaId: String,
    val title: String,
    val subtitle: String,
    val logo: String?,
    val streamUrl: String,
    val extension: String?,
    val contentType: String
)
