/*
 * Loads a source's whole live content from the repository in one call.
 */
package com.example.meintv

internal suspend fun loadLiveContent(source: SourceProfile): LoadResult =
    ContentRepository.load(source, ContentKind.LIVE)
