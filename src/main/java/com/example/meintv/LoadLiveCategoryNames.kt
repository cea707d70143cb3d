/*
 * Maps live category ids to their names; when an id repeats, the last name wins.
 */
package com.example.meintv

internal fun loadLiveCategoryNames(source: SourceProfile): Map<String, String> {
    return ContentRepository.loadCategories(source, ContentKind.LIVE)
        .associate { category -> category.id to category.name }
}
