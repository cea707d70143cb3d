package com.example.meintv

/**
 * The third argument true makes this access-ordered, so reads also delay eviction.
 */
internal class CategoryCache :
    LinkedHashMap<String, List<MediaEntry>>(8, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, List<MediaEntry>>?,
    ): Boolean {
        // Keep at most 8 categories, evicting the least recently accessed one.
        return size > 8
    }
}
