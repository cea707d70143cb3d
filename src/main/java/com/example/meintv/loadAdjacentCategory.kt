/*
 * Returns a category's items from the cache when present, otherwise fetches them from the
 * repository.
 */
package com.example.meintv

internal suspend fun MainActivity.loadAdjacentCategory(
    source: SourceProfile,
    kind: ContentKind,
    category: ContentCategory
): LoadResult? {
    contentCacheStore.readCategory(source.id, kind, category.id)?.let { return LoadResult(it.items, it.epgUrl) }
    // A failed fetch yields null and writes nothing to the cache.
    return runCatching { ContentRepository.loadCategory(source, kind, category) }.getOrNull()?.also {
        contentCacheStore.writeCategory(source.id, kind, category.id, it)
    }
}
