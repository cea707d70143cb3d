/*
 * Loads a source's series entries.
 */
package com.example.meintv

/**
 * Only the items of the load result are kept.
 */
internal suspend fun loadSeriesItems(source: SourceProfile): List<MediaEntry> =
    ContentRepository.load(source, ContentKind.SERIES).items
