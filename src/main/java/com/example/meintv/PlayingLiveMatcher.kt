/*
 * Is true only when the entry is live and its stableKey equals that of the live item
 * PlaybackSession is playing.
 */
package com.example.meintv

internal object PlayingLiveMatcher : (MediaEntry) -> Boolean {
    override fun invoke(item: MediaEntry): Boolean {
        return item.kind == ContentKind.LIVE &&
            PlaybackSession.isPlayingLive() &&
            PlaybackSession.currentItem?.stableKey() == item.stableKey()
    }
}
