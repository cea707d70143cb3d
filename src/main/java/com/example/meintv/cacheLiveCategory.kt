/*
 * Writes one live category's load result to the cache, keyed by source and category id.
 */
package com.example.meintv

internal suspend fun MainActivity.cacheLiveCategory(source: SourceProfile, selected: ContentCategory, loaded: LoadResult) =
    contentCacheStore.writeCategory(source.id, ContentKind.LIVE, selected.id, loaded)
