/*
 * Builds an action that clears the metadata, renders, then reloads the metadata rows.
 */
package com.example.meintv

private fun renderWithMetadataRefresh(activity: DiscoveryActivity): () -> Unit = {
    activity.metadata.clear()
    activity.render()
    activity.loadMetadataRows()
}
