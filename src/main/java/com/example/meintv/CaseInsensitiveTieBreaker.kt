/*
 * Compares with the primary comparator and, on a tie, by lowercased string value, so tied elements
 * must be Strings.
 */
package com.example.meintv

internal class CaseInsensitiveTieBreaker<T>(
    private val primary: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = primary.compare(o1, o2)
        .takeIf { it != 0 }
        ?: compareValues((o1 as String).lowercase(), (o2 as String).lowercase())
}
