/*
 * Fetches one category's LoadResult for a source and kind by delegating to
 * ContentRepository.loadCategory.
 */
package com.example.meintv

internal fun MainActivity.loadCategoryResult(
    source: SourceProfile,
    kind: ContentKind,
    category: ContentCategory
): LoadResult {
    return ContentRepository.loadCategory(source, kind, category)
}
