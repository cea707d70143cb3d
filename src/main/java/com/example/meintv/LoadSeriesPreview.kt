/*
 * Returns series entries for discovery: a freshly loaded series preview when requested, otherwise
 * whatever series list the activity already holds.
 */
package com.example.meintv

internal suspend fun loadSeriesPreview(
    activity: DiscoveryActivity,
    needSeriesPreview: Boolean
): List<MediaEntry>? {
    return if (needSeriesPreview) {
        GlobalSearchCatalog.loadKindPreview(
            activity = activity,
            source = activity.source,
            kind = ContentKind.SERIES
        )
    } else {
        activity.series
    }
}
