/*
 * Returns the repository's live items for a source with no filtering.
 */
package com.example.meintv

internal fun loadLiveChannels(source: SourceProfile): List<MediaEntry> {
    return ContentRepository.load(source, ContentKind.LIVE).items
}
