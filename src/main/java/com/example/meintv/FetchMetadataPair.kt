package com.example.meintv

/**
 * Null metadata is passed through; the caller skips it.
 */
internal suspend fun DiscoveryActivity.fetchMetadataPair(entry: MediaEntry): Pair<MediaEntry, TmdbMetadataService.Metadata?> {
        val metadata =
            TmdbMetadataService.metadata(
                this,
                entry
            )

        return entry to metadata
    }
