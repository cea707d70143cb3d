/*
 * Sorts entries by rating, highest first. Entries without a rating count as zero.
 */
package com.example.meintv

internal fun compareRatingDescending(enriched: Map<String, TmdbMetadataService.Metadata>) =
    compareByDescending<MediaEntry> { enriched[it.stableKey()]?.rating ?: 0.0 }
