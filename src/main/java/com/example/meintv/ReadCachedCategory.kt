/*
 * Reads one category's cached items from contentCacheStore, keyed by source id, kind and category
 * id; the result may be null.
 */
package com.example.meintv

internal fun MainActivity.readCachedCategory(
    source: SourceProfile,
    kind: ContentKind,
    category: ContentCategory
): ContentCacheStore.CachedItems? {
    return contentCacheStore.readCategory(source.id, kind, category.id)
}
