/*
 * Sorts entries by release date text in descending order. Entries without a date sort last.
 */
package com.example.meintv

internal fun compareReleaseDateDescending(enriched: Map<String, TmdbMetadataService.Metadata>) =
    compareByDescending<MediaEntry> { enriched[it.stableKey()]?.releaseDate ?: "" }
