/*
 * Wraps another comparator and uses membership in the additional id set only when the wrapped
 * comparator reports a tie.
 */
package com.example.meintv

import kotlin.comparisons.compareValues

// On ties, additionally selected categories sort first
internal class AdditionalTieBreakComparator(
            private val base: Comparator<ContentCategory>,
            private val additional: Set<String>
        ) : Comparator<ContentCategory> {
            override fun compare(a: ContentCategory, b: ContentCategory): Int {
                val baseCompare = base.compare(a, b)
                // Arguments are swapped so that true sorts before false: if a is additional and b
                // is not, compareValues(false, true) gives -1 and a comes first.
                return if (baseCompare != 0) baseCompare else compareValues(additional.contains(b.id), additional.contains(a.id))
            }
        }
