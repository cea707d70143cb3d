/*
 * Fetches the category list for one source and content kind through ContentRepository.
 */
package com.example.meintv

internal suspend fun loadRemoteCategories(
    source: SourceProfile,
    kind: ContentKind
): List<ContentCategory> {
    return ContentRepository.loadCategories(source = source, kind = kind)
}
