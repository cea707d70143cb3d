/*
 * Returns movie entries for discovery: a freshly loaded VOD preview when requested, otherwise
 * whatever movie list the activity already holds.
 */
package com.example.meintv

internal suspend fun loadMoviePreview(
    activity: DiscoveryActivity,
    needMoviePreview: Boolean
): List<MediaEntry>? {
    return if (needMoviePreview) {
        GlobalSearchCatalog.loadKindPreview(
            activity = activity,
            source = activity.source,
            kind = ContentKind.VOD
        )
    } else {
        activity.movies
    }
}
