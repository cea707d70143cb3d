/*
 * Process-wide mutable holder for live channels and the current position.
 */
package com.example.meintv

object SessionCache {
    var liveChannels: List<MediaEntry> = emptyList()
    var currentLiveIndex: Int = 0
}
