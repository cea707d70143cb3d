/*
 * Stores the given entries for one source and kind in the content cache, tagged with the effective
 * signature.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal fun writeKindSnapshot(
    activity: AppCompatActivity,
    source: SourceProfile,
    kind: ContentKind,
    effectiveSignature: String,
    distinct: List<MediaEntry>
) {
    ContentCacheStore(activity.applicationContext)
        .writeKindSnapshot(source.id, kind, effectiveSignature, distinct)
}
