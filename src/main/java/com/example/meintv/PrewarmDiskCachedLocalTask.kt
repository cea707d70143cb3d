package com.example.meintv

/**
 * Reads a source's locally cached live content from the content cache store.
 */
private class PrewarmDiskCachedLocalTask(
    private val activity: MainActivity,
    private val source: SourceProfile
) {
    suspend fun run() = activity.contentCacheStore.readLocalKind(source.id, ContentKind.LIVE)
}
