/*
 * Loads one content kind for a source through ContentRepository and returns its LoadResult as is.
 */
package com.example.meintv

internal suspend fun fetchLocalKind(source: SourceProfile, kind: ContentKind): LoadResult {
    return ContentRepository.load(source = source, kind = kind)
}
