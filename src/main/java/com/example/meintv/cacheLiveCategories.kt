/*
 * Stores a source's live category list in the content cache.
 */
package com.example.meintv

internal suspend fun MainActivity.cacheLiveCategories(source: SourceProfile, categories: List<ContentCategory>) =
    contentCacheStore.writeCategories(source.id, ContentKind.LIVE, categories)
