/*
 * Picks random suggestions from a pool with duplicate stable keys removed, optionally limited to
 * one content kind, and avoids the last eight picks where possible. Calling pick replaces the pool
 * and filter; next draws again from the same pool.
 */
package com.example.meintv

object DiscoveryRandomSuggestions {
    private var pool: List<MediaEntry> = emptyList()
    private var kindFilter: ContentKind? = null
    /**
     * Holds the keys of the most recent picks, oldest first, and is kept across calls to pick.
     */
    private val recentKeys = mutableListOf<String>()

    fun pick(filtered: List<MediaEntry>, initialKind: ContentKind? = null): MediaEntry? {
        pool = filtered.distinctBy { it.stableKey() }
        kindFilter = initialKind
        return next()
    }

    fun setKindFilter(kind: ContentKind?) {
        kindFilter = kind
    }

    fun currentKindFilter(): ContentKind? = kindFilter

    fun next(): MediaEntry? {
        val candidates = pool.filter { item ->
            kindFilter == null || item.kind == kindFilter
        }
        val unseen = candidates.filter { it.stableKey() !in recentKeys }
        // If every candidate was picked recently, only the last pick is excluded. If that leaves
        // nothing, as with a single candidate, that pick is allowed again.
        val choices = unseen.ifEmpty { candidates.filter { it.stableKey() != recentKeys.lastOrNull() } }
            .ifEmpty { candidates }
        val item = choices.randomOrNull() ?: return null
        recentKeys += item.stableKey()
        // Trims the list to the eight newest keys.
        if (recentKeys.size > 8) recentKeys.removeAt(0)
        return item
    }
}
