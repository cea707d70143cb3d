package com.example.meintv

/**
 * Reads a source's cached live category list from the content cache store.
 */
private class PrewarmDiskCategoriesTask(
    private val activity: MainActivity,
    private val source: SourceProfile
) {
    suspend fun run() = activity.contentCacheStore.readCategories(source.id, ContentKind.LIVE)
}
