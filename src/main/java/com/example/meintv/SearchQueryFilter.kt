/*
 * Matches media entries against a search query.
 */
package com.example.meintv

internal class SearchQueryFilter(
    private val query: String,
) : (MediaEntry) -> Boolean {
    /**
     * A blank query accepts everything; otherwise the query as given must appear in the lowercased
     * name, group or secondary text, with missing fields treated as empty.
     */
    override fun invoke(entry: MediaEntry): Boolean = query.isBlank() ||
        entry.name.lowercase().contains(query) ||
        entry.group.orEmpty().lowercase().contains(query) ||
        entry.secondaryText.orEmpty().lowercase().contains(query)
}
