/*
 * Orders country-to-count map entries so that the largest counts come first.
 */
package com.example.meintv

internal val compareCountryCountDescending = compareByDescending<Map.Entry<String, Int>> { it.value }
