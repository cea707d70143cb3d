/*
 * Drops the score from a scored pair and keeps only the entry.
 */
package com.example.meintv

import kotlin.Pair

internal val selectPersonalizedItem: (Pair<MediaEntry, Double>) -> MediaEntry = { it.first }
