/*
 * Builds a scoring function that adds kind, trimmed group and genre weights plus a rating bonus,
 * and subtracts a penalty for recent entries.
 */
package com.example.meintv

import kotlin.Pair

internal fun buildPersonalizedScorer(
    kindWeights: Map<ContentKind, Double>,
    activity: DiscoveryActivity,
    recentKeys: Set<String>,
    groupWeights: Map<String, Double>,
    genreWeights: Map<String, Double>
): (MediaEntry) -> Pair<MediaEntry, Double> = { item ->
    var score = kindWeights[item.kind] ?: 0.0
    item.group?.trim()?.let { group ->
        score += groupWeights[group] ?: 0.0
    }
    val metadata = activity.metadata[item.stableKey()]
    metadata?.genres?.forEach { genre ->
        score += (genreWeights[genre] ?: 0.0) * 1.5
    }
    if ((metadata?.rating ?: 0.0) > 0.0) {
        // For example, a kind weight of 1.0, one genre weighted 2.0 (×1.5 gives 3.0) and a rating
        // of 8.0 (+2.0) give 6.0. A recent entry loses 5.0 more.
        score += (metadata?.rating ?: 0.0) / 4.0
    }
    if (item.stableKey() in recentKeys) {
        score -= 5.0
    }
    item to score
}
