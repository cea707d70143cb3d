/*
 * Maps a media entry to its stable key as a plain function value.
 */
package com.example.meintv

internal object FilteredDiscoveryKey : (MediaEntry) -> String {
    override fun invoke(entry: MediaEntry): String {
        return entry.stableKey()
    }
}
