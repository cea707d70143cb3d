/*
 * Clears the activity's metadata, re-renders it, then starts reloading the metadata rows, in that
 * order.
 */
package com.example.meintv

internal class DiscoveryMetadataRefresh(
    private val activity: DiscoveryActivity
) : () -> Unit {
    override fun invoke() {
        activity.metadata.clear()
        activity.render()
        activity.loadMetadataRows()
    }
}
