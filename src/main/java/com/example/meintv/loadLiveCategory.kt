/*
 * Fetches one live category's items directly from the repository.
 */
package com.example.meintv

internal suspend fun loadLiveCategory(source: SourceProfile, selected: ContentCategory): LoadResult =
    ContentRepository.loadCategory(source, ContentKind.LIVE, selected)
