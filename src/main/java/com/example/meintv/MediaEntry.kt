/*
 * Immutable record of one entry from a source, with optional stream, artwork, grouping and
 * catch-up details.
 */
package com.example.meintv

data class MediaEntry(
    val id: String,
    val sourceId: String,
    val name: String,
    val kind: ContentKind,
    val streamUrl: String? = null,
    val logo: String? = null,
    val group: String? = null,
    val tvgId: String? = null,
    val seriesId: String? = null,
    val containerExtension: String? = null,
    val description: String? = null,
    val secondaryText: String? = null,
    val catchupAvailable: Boolean = false,
    val catchupDays: Int = 0,
    val categoryId: String? = null
) {
    /**
     * Joins source, kind name and id with '|', so equal ids under different kinds or sources still
     * get distinct keys.
     */
    fun stableKey(): String = "$sourceId|${kind.name}|$id"
}
