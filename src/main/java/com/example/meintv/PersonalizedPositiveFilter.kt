/*
 * Keeps only scored pairs whose score is strictly above zero.
 */
package com.example.meintv

import kotlin.Pair

internal val isPersonalizedPositive: (Pair<MediaEntry, Double>) -> Boolean = { it.second > 0.0 }
