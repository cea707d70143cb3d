/*
 * Stores a category's LoadResult in contentCacheStore under the same source, kind and category ids
 * that readCachedCategory reads.
 */
package com.example.meintv

internal fun MainActivity.writeRemoteCategory(
    source: SourceProfile,
    kind: ContentKind,
    category: ContentCategory,
    result: LoadResult
) {
    contentCacheStore.writeCategory(source.id, kind, category.id, result)
}
