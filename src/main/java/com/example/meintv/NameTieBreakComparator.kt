/*
 * Orders categories by a base comparator and falls back to name order only on ties.
 */
package com.example.meintv

import kotlin.comparisons.compareValues

internal class NameTieBreakComparator(private val base: Comparator<ContentCategory>) : Comparator<ContentCategory> {
            override fun compare(a: ContentCategory, b: ContentCategory): Int {
                val baseCompare = base.compare(a, b)
                // Lowercasing makes names such as "News" and "news" compare as equal.
                return if (baseCompare != 0) baseCompare else compareValues(a.name.lowercase(), b.name.lowercase())
            }
        }
