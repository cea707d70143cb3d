/*
 * Hands the loading of one content kind to the global search catalog and passes the retry flag
 * through unchanged.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal suspend fun loadKindAction(
    activity: AppCompatActivity,
    source: SourceProfile,
    kind: ContentKind,
    isRetry: Boolean
): List<MediaEntry> {
    return GlobalSearchCatalog.loadKind(activity, source, kind, isRetry)
}
