package com.example.meintv

// Categories that fail to load fall back to an empty list
internal fun MainActivity.loadXtreamFirstSetupResult(source: SourceProfile): Pair<XtreamAccountInfo?, Map<ContentKind, List<ContentCategory>>> {
    // Only category loads are caught. One failing kind does not block the others, but an account
    // info error still throws.
    return ContentRepository.loadXtreamAccountInfo(source) to ContentKind.entries.associateWith { kind -> runCatching { ContentRepository.loadCategories(source, kind) }.getOrElse { emptyList() } }
}
