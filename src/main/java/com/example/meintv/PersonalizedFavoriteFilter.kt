package com.example.meintv

/**
 * Matches by stableKey, not by object identity or name.
 */
private fun isPersonalizedFavorite(
    favoriteKeys: Set<String>
): (MediaEntry) -> Boolean = { item ->
    favoriteKeys.contains(item.stableKey())
}
