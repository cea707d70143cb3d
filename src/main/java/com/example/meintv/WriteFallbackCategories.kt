/*
 * Caches fallback groups: the category list for the source and kind, then each category's items.
 */
package com.example.meintv

internal suspend fun writeFallbackCategories(
    activity: MainActivity,
    source: SourceProfile,
    kind: ContentKind,
    fallbackGroups: List<Pair<ContentCategory, List<MediaEntry>>>,
) {
    // The list keeps only the categories and drops their items.
    activity.contentCacheStore.writeCategories(source.id, kind, fallbackGroups.map { (category, _) -> category })
    // Each category's items are stored under that category's id.
    fallbackGroups.forEach { (category, items) ->
        activity.contentCacheStore.writeCategory(
            source.id,
            kind,
            category.id,
            LoadResult(items),
        )
    }
}
