/*
 * Fetches a source's live category list directly from the repository.
 */
package com.example.meintv

internal suspend fun loadLiveCategories(source: SourceProfile): List<ContentCategory> =
    ContentRepository.loadCategories(source, ContentKind.LIVE)
