/*
 * Builds the item list for one content kind of a source. Categories come from the disk cache or
 * the network. If there are none, the whole kind is loaded and filtered item by item. Otherwise
 * the categories are filtered, optionally capped, and loaded chunk by chunk, with results appended
 * in category order.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal suspend fun loadXtreamKind(
    activity: AppCompatActivity,
    source: SourceProfile,
    allowDiskCache: Boolean,
    kind: ContentKind,
    categoryLimit: Int?,
): List<MediaEntry> {
    val sourceStore = SourceStore(activity.applicationContext)
    val preferences = sourceStore.xtreamContentPreferences(source.id)
    val persistentCache = ContentCacheStore(activity.applicationContext)
    // An empty cached category list counts as a miss and forces a network fetch.
    val categories = (if (allowDiskCache) {
        persistentCache.readCategories(source.id, kind)?.categories?.takeIf { it.isNotEmpty() }
    } else {
        null
    }) ?: runCatching {
        ContentRepository.loadCategories(source, kind).also { loaded ->
            persistentCache.writeCategories(source.id, kind, loaded)
        }
    }.getOrDefault(emptyList())
    // With no categories, the whole kind is loaded and each item is judged by its group label, or
    // by secondaryText when the group is null or blank.
    if (categories.isEmpty()) {
        return runCatching { ContentRepository.load(source, kind).items }
            .getOrDefault(emptyList())
            .filter { item ->
                val label = item.group?.takeIf(String::isNotBlank) ?: item.secondaryText.orEmpty()
                val visible = if (preferences.showAllProviderCategories) {
                    XtreamCategoryClassifier.passesSafetyFilters(label, preferences)
                } else {
                    XtreamCategoryClassifier.passesContentFilters(label, preferences)
                }
                visible && GlobalSearchCatalog.itemMatchesSelectedCountries(item, preferences)
            }
    }
    val hidden = sourceStore.hiddenCategories(source.id, kind)
    val additional = sourceStore.additionalCategories(source.id, kind)
    // Hidden and safety filters run first, so additional categories cannot bypass them; additional
    // or show-all categories then skip the content and country checks.
    val selected = categories
        .filterNot { category -> hidden.contains(category.id) }
        .filter { category -> XtreamCategoryClassifier.passesSafetyFilters(category.name, preferences) }
        .filter { category ->
            if (additional.contains(category.id)) return@filter true
            if (preferences.showAllProviderCategories) return@filter true
            if (!XtreamCategoryClassifier.passesContentFilters(category.name, preferences)) return@filter false
            preferences.selectedCountries.isEmpty() ||
                XtreamCategoryClassifier.matchesCountryFilter(category.name, preferences)
        }
        .let { list -> categoryLimit?.let { list.take(it.coerceAtLeast(1)) } ?: list }
    val items = mutableListOf<MediaEntry>()
    // Categories are fetched in parallel, four at a time.
    for (chunk in selected.chunked(GlobalSearchCatalog.MAX_PARALLEL_CATEGORY_REQUESTS)) {
        loadXtreamChunk(chunk, allowDiskCache, persistentCache, source, kind, preferences).forEach { items += it }
    }
    return items
}
