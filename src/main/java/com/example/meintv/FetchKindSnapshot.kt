/*
 * Reads the disk-cached snapshot of one content kind for a source, keyed by signature; the result
 * may be null.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

internal suspend fun fetchKindSnapshot(
    activity: AppCompatActivity,
    source: SourceProfile,
    kind: ContentKind,
    signature: String,
): ContentCacheStore.CachedItems? = ContentCacheStore(activity.applicationContext)
    .readKindSnapshot(source.id, kind, signature)
