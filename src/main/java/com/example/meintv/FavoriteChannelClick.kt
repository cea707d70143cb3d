/*
 * Opens a tapped favorite channel, using the favorites list as the live channel list and the start
 * position.
 */
package com.example.meintv

internal class FavoriteChannelClick(
    private val activity: MainActivity,
    private val favorites: List<MediaEntry>
) : (MediaEntry) -> Unit {
    override fun invoke(item: MediaEntry) {
        with(activity) {
            cache.put(ContentKind.LIVE, favorites)
            SessionCache.liveChannels = favorites
            // If no favorite has the tapped id, indexOfFirst gives -1, which is clamped to 0, the
            // first favorite.
            SessionCache.currentLiveIndex = favorites.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
            hideHomeScreen()
            returnHomeAfterChild = true
            openItem(item)
        }
    }
}
