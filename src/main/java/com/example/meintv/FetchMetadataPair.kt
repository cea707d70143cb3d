/*
 * Pairs an entry with its looked-up metadata, which may be null.
 */
package com.example.meintv

internal suspend fun DiscoveryActivity.fetchMetadataPair(entry: MediaEntry): Pair<MediaEntry, TmdbMetadataService.Metadata?> {
        return entry to TmdbMetadataService.metadata(this, entry)
    }
