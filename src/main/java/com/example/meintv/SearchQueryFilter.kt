package com.example.meintv

internal class SearchQueryFilter(
    private val query: String,
) : (MediaEntry) -> Boolean {
    /**
     * A blank query matches all; the query must already be lowercase.
     */
    override fun invoke(it: MediaEntry): Boolean = query.isBlank() ||
        it.name.lowercase().contains(query) ||
        it.group.orEmpty().lowercase().contains(query) ||
        it.secondaryText.orEmpty().lowercase().contains(query)
}
