/*
 * Loads a source's live items, turning any failure into an empty list.
 */
package com.example.meintv

internal suspend fun loadLiveItemsOrEmpty(
    source: SourceProfile,
): List<MediaEntry> = runCatching {
    ContentRepository.load(source, ContentKind.LIVE).items
}.getOrDefault(emptyList())
