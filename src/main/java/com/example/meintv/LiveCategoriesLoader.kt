/*
 * Loads live categories for a source, returning an empty list on any failure.
 */
package com.example.meintv

private fun loadLiveCategoriesOrEmpty(source: SourceProfile): List<ContentCategory> {
    return runCatching { ContentRepository.loadCategories(source, ContentKind.LIVE) }.getOrDefault(emptyList())
}
