/*
 * Writes a source's category list for one kind to the cache.
 */
package com.example.meintv

internal suspend fun storeCategories(
    activity: MainActivity,
    source: SourceProfile,
    kind: ContentKind,
    categories: List<ContentCategory>,
) = activity.contentCacheStore.writeCategories(source.id, kind, categories)
