/*
 * Orders count map entries so that the largest counts sort first.
 */
package com.example.meintv

internal val compareCountDescending = compareByDescending<Map.Entry<String, Int>> { it.value }
