/*
 * Orders genre-to-count entries so that the highest counts sort first.
 */
package com.example.meintv

internal val compareGenreCountDescending = compareByDescending<Map.Entry<String, Int>> { it.value }
