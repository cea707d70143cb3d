/*
 * Fetches metadata for every entry in a chunk concurrently and waits for all of them. It then
 * stores each non-null result in the activity's metadata map under the entry's stable key.
 */
package com.example.meintv

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun kotlinx.coroutines.CoroutineScope.loadMetadataChunk(
    activity: DiscoveryActivity,
    chunk: List<MediaEntry>
) {
        val loaded =
            chunk.map { entry ->

                async {

                    activity.fetchMetadataPair(entry)
                }

            }.awaitAll()

        loaded.forEach { loadedEntry ->
            val entry =
                loadedEntry.first

            val metadata =
                loadedEntry.second

            // An entry without metadata leaves any existing map value untouched.
            if (metadata != null) {
                activity.metadata[entry.stableKey()] =
                    metadata
            }
        }
    }
