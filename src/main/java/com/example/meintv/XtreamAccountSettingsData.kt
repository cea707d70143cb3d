/*
 * Gathers account info plus the categories for each content kind. An account-info failure
 * propagates, but a failing kind just gets an empty list.
 */
package com.example.meintv

internal fun loadXtreamAccountSettingsData(
    source: SourceProfile
): Pair<XtreamAccountInfo, Map<ContentKind, List<ContentCategory>>> {
    val info = ContentRepository.loadXtreamAccountInfo(source)
    val allCategories = ContentKind.entries.associateWith { kind ->
        runCatching { ContentRepository.loadCategories(source, kind) }
            .getOrDefault(emptyList())
    }
    return info to allCategories
}
