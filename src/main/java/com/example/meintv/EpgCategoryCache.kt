/*
 * Holds program maps keyed by string, keeping at most four and evicting whichever was used least
 * recently.
 */
package com.example.meintv

import java.util.LinkedHashMap

internal val epgCategoryCache =
    object : LinkedHashMap<String, Map<String, List<Program>>>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Map<String, List<Program>>>?): Boolean {
            // Checked after each insert; with access order on, a fifth entry drops the least
            // recently read or written one.
            return size > 4
        }
    }
