/*
 * Ranks only by pinned-id membership, so two pinned or two unpinned categories compare as zero.
 */
package com.example.meintv

import kotlin.comparisons.compareValues

// Pinned categories sort before the rest
internal class PinnedFirstComparator(
    private val pinned: Set<String>
) : Comparator<ContentCategory> {
    /**
     * b comes first, so a pinned a versus an unpinned b gives -1.
     */
    override fun compare(a: ContentCategory, b: ContentCategory): Int =
        compareValues(pinned.contains(b.id), pinned.contains(a.id))
}
