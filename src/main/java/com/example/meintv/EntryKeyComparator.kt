/*
 * Orders map entries by their String key, ignoring case.
 */
package com.example.meintv

internal class EntryKeyComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        ((o1 as Map.Entry<*, *>).key as String).lowercase(),
        ((o2 as Map.Entry<*, *>).key as String).lowercase(),
    )
}
