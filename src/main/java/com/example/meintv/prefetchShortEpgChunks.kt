/*
 * Fetches short EPG for entries in batches of four, running each batch in parallel on the IO
 * dispatcher and finishing it before the next begins. Keys of the form source|entry in
 * shortEpgLoading stop an entry from being fetched twice while a fetch is running.
 */
package com.example.meintv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.prefetchShortEpgChunks(
    missing: List<MediaEntry>,
    source: SourceProfile
) = coroutineScope {
    // Load in batches of four, skipping entries that are already in flight
    missing.chunked(4).forEach { chunk ->
        val pending = chunk.mapNotNull { entry ->
            val key = "${source.id}|${entry.id}"
            // An entry whose key is already present is dropped from this batch, so it is not
            // fetched again here.
            if (shortEpgLoading.contains(key)) return@mapNotNull null
            shortEpgLoading.add(key)
            entry
        }
        val loaded = pending.map { entry ->
            async(Dispatchers.IO) { loadShortEpgPair(entry, source) }
        }.awaitAll()
        loaded.forEach { (entry, programs) ->
            shortEpgLoading.remove("${source.id}|${entry.id}")
            // Empty results, including failed loads, are not merged and are not added to
            // shortEpgLoaded.
            if (programs.isNotEmpty()) {
                EpgCache.merge(entry, programs)
                shortEpgLoaded.add("${source.id}|${entry.id}")
            }
        }
        // After each batch, the list and preview are redrawn only while this source's live content
        // screen is still showing.
        if (currentKind == ContentKind.LIVE && mode == MainActivity.ScreenMode.CONTENT && sourceStore.current()?.id == source.id) {
            mediaAdapter.notifyDataSetChanged()
            updatePreview(focusedItem)
        }
    }
}
