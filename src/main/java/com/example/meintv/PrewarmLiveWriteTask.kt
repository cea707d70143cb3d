package com.example.meintv

/**
 * Writes a loaded live result to the content cache store as the source's local live data.
 */
private class PrewarmLiveWriteTask(
    private val activity: MainActivity,
    private val source: SourceProfile,
    private val loaded: LoadResult
) {
    suspend fun run() {
        activity.contentCacheStore.writeLocalKind(source.id, ContentKind.LIVE, loaded)
    }
}
