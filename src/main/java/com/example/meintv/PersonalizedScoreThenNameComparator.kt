/*
 * Wraps a score comparator and breaks ties by name, ignoring case, so equal scores get a fixed
 * order.
 */
package com.example.meintv

import java.util.Locale
import kotlin.Pair

internal fun comparePersonalizedScoreThenName(
    byScore: Comparator<Pair<MediaEntry, Double>>
) = Comparator<Pair<MediaEntry, Double>> { left, right ->
    val result = byScore.compare(left, right)
    if (result != 0) {
        result
    } else {
        // Lowercasing with the root locale keeps the tie order the same whatever the device
        // language.
        compareValues(left.first.name.lowercase(Locale.ROOT), right.first.name.lowercase(Locale.ROOT))
    }
}
