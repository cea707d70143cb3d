package com.example.meintv

internal class CategoryNameFill(private val names: Map<String, String>) : Function1<MediaEntry, MediaEntry> {

    override fun invoke(item: MediaEntry): MediaEntry {
        val categoryId = item.categoryId
        val mappedName = if (categoryId == null) {
            null
        } else {
            this.names[categoryId]
        }
        // The category map wins over the entry's own group, and with neither, the group becomes
        // empty, never null.
        val finalName: String
        if (mappedName != null) {
            finalName = mappedName
        } else {
            if (item.group != null) {
                finalName = item.group
            } else {
                finalName = ""
            }
        }
        return item.copy(group = finalName)
    }
}
