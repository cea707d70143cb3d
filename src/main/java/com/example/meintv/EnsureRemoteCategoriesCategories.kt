package com.example.meintv

internal suspend fun ensureRemoteCategoriesCategories(
    source: SourceProfile,
    kind: ContentKind
): List<ContentCategory> {
    // Loads categories for this source and kind from ContentRepository.
    return ContentRepository.loadCategories(source = source, kind = kind)
}
