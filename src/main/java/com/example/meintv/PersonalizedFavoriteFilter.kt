/*
 * Builds a predicate that matches entries whose stable key is a favorite.
 */
package com.example.meintv

internal fun isPersonalizedFavorite(
    favoriteKeys: Set<String>
): (MediaEntry) -> Boolean = { item ->
    favoriteKeys.contains(item.stableKey())
}
