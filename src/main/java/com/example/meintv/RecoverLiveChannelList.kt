/*
 * Non-Xtream sources return the full live list. Xtream sources try favourites first, then a
 * matching category, and fall back to the full list.
 */
package com.example.meintv

/** Loads the live channel list the current channel belongs to, falling back to all live channels. */
internal suspend fun PlayerActivity.recoverLiveChannelList(
    current: MediaEntry
): List<MediaEntry> {
    val sources = SourceStore(this)
    // An unknown source id yields an empty list.
    val profile = sources.get(current.sourceId) ?: return emptyList()
    if (!profile.isXtream) {
        return ContentRepository.load(profile, ContentKind.LIVE).items
    }

    val selectedCategory = sources.selectedCategoryId(profile.id, ContentKind.LIVE)
    // Favourites are used only when there are at least two; a single favourite falls through to
    // the category search.
    if (selectedCategory == "__favorites__") {
        val favorites = LibraryStore(this).favorites(profile.id, ContentKind.LIVE)
        if (favorites.size > 1) return favorites
    }

    val categories = ContentRepository.loadCategories(profile, ContentKind.LIVE)
    // The order is an exact case-insensitive name match, then the remembered category id
    // (excluding the favourites marker), then a substring match in either direction; for example,
    // group "Sports HD" matches category "Sports".
    val category = categories.firstOrNull {
        it.name.equals(current.group, ignoreCase = true)
    } ?: selectedCategory
        ?.takeIf { it != "__favorites__" }
        ?.let { id -> categories.firstOrNull { it.id == id } }
        ?: categories.firstOrNull {
            // A blank group is excluded here because an empty string is contained in every name
            // and would match the first category.
            current.group.orEmpty().isNotBlank() &&
                (current.group.orEmpty().contains(it.name, true) ||
                    it.name.contains(current.group.orEmpty(), true))
        }

    val categoryItems = category?.let {
        ContentRepository.loadCategory(profile, ContentKind.LIVE, it).items
    }.orEmpty()
    // The category is used only if it holds more than one item and includes the current channel.
    if (categoryItems.size > 1 && categoryItems.any { it.id == current.id }) {
        return categoryItems
    }

    return ContentRepository.load(profile, ContentKind.LIVE).items
}
