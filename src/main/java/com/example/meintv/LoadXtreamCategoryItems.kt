/*
 * Returns one category's items. It uses the disk cache when allowed and otherwise fetches and
 * caches them, then keeps only items matching the selected countries.
 */
package com.example.meintv

internal suspend fun loadXtreamCategoryItems(
    allowDiskCache: Boolean,
    persistentCache: ContentCacheStore,
    source: SourceProfile,
    kind: ContentKind,
    category: ContentCategory,
    preferences: XtreamContentPreferences,
): List<MediaEntry> {
    val cached = if (allowDiskCache) {
        persistentCache.readCategory(source.id, kind, category.id)
    } else {
        null
    }
    // A failed fetch or cache write yields an empty list, so a failing category contributes no
    // items.
    val items = cached?.items ?: runCatching {
        val loaded = ContentRepository.loadCategory(source, kind, category)
        persistentCache.writeCategory(source.id, kind, category.id, loaded)
        loaded.items
    }.getOrDefault(emptyList())
    return items.filter { GlobalSearchCatalog.itemMatchesSelectedCountries(it, preferences) }
}
