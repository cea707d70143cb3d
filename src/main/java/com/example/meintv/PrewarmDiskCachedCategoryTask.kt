package com.example.meintv

/**
 * Reads the cached live entries of one category for a source from the activity's content cache
 * store.
 */
private class PrewarmDiskCachedCategoryTask(
    private val activity: MainActivity,
    private val source: SourceProfile,
    private val category: ContentCategory
) {
    suspend fun run() = activity.contentCacheStore.readCategory(source.id, ContentKind.LIVE, category.id)
}
