/*
 * Returns a source's categories of one kind from the cache, loading them from the repository and
 * caching them when absent.
 */
package com.example.meintv

internal suspend fun loadOrCacheCategories(
    activity: MainActivity,
    source: SourceProfile,
    kind: ContentKind,
): List<ContentCategory> {
    // A null or empty cached list counts as a miss.
    activity.contentCacheStore.readCategories(source.id, kind)
        ?.categories
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }
    // The fresh result is written back before being returned.
    return ContentRepository.loadCategories(source, kind).also { categories ->
        activity.contentCacheStore.writeCategories(source.id, kind, categories)
    }
}
