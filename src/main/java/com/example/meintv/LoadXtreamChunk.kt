/*
 * Loads every category in one chunk concurrently and returns one item list per category, in chunk
 * order.
 */
package com.example.meintv

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadXtreamChunk(
    chunk: List<ContentCategory>,
    allowDiskCache: Boolean,
    persistentCache: ContentCacheStore,
    source: SourceProfile,
    kind: ContentKind,
    preferences: XtreamContentPreferences,
): List<List<MediaEntry>> = coroutineScope {
    // Each category gets its own async inside coroutineScope, which returns only after every child
    // has finished.
    chunk.map { category ->
        async {
            loadXtreamCategoryItems(allowDiskCache, persistentCache, source, kind, category, preferences)
        }
    }.awaitAll()
}
