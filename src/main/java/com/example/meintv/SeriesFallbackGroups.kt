/*
 * Builds fallback category groups from the full series list, pairing each category with its
 * entries, through buildSeriesFallbackCategories.
 */
package com.example.meintv

import kotlin.Pair

internal suspend fun MainActivity.seriesFallbackGroups(
    allSeries: List<MediaEntry>
): List<Pair<ContentCategory, List<MediaEntry>>> {
    return buildSeriesFallbackCategories(allSeries)
}
