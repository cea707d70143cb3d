/*
 * Returns the live items to show alongside a program guide channel: Xtream sources narrow the load
 * to the category matching the channel's group, while other sources get every live item.
 */
package com.example.meintv

internal fun MainActivity.loadProgramGuideLiveItems(source: SourceProfile, channel: MediaEntry): List<MediaEntry> {
    if (source.isXtream) {
        // The live category list is loaded once per kind and cached in remoteCategories, so
        // repeated calls reuse it.
        val categories = remoteCategories.getOrPut(ContentKind.LIVE) {
            ContentRepository.loadCategories(source, ContentKind.LIVE)
        }
        // Exact group name first, then a category whose name appears within the group
        val category = categories.firstOrNull { it.name.equals(channel.group, ignoreCase = true) }
            ?: categories.firstOrNull { channel.group?.contains(it.name, ignoreCase = true) == true }
        // A null group or an unmatched name finds no category, so the full live list is loaded
        // instead.
        return category?.let { ContentRepository.loadCategory(source, ContentKind.LIVE, it).items }
            ?: ContentRepository.load(source, ContentKind.LIVE).items
    }
    return ContentRepository.load(source, ContentKind.LIVE).items
}
