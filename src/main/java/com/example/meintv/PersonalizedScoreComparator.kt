/*
 * Orders scored pairs highest score first by swapping the compared values.
 */
package com.example.meintv

import kotlin.Pair

internal fun comparePersonalizedScoreDescending() =
    Comparator<Pair<MediaEntry, Double>> { left, right ->
        compareValues(right.second, left.second)
    }
