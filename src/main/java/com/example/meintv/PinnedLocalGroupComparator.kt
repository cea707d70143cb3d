/*
 * Sorts pinned local groups ahead of unpinned ones.
 */
package com.example.meintv

internal class PinnedLocalGroupComparator<T>(
    private val pinned: Set<String>,
) : Comparator<T> {
    /**
     * The arguments are swapped, so a pinned element (true) compares lower and comes first.
     */
    override fun compare(o1: T, o2: T): Int = compareValues(
        pinned.contains("local:$o2"),
        pinned.contains("local:$o1"),
    )
}
