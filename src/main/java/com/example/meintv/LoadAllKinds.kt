/*
 * Loads every requested kind at once, one async task per kind, and joins the results in the order
 * of the kinds; if any task fails, awaitAll throws.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadAllKinds(
    kinds: List<ContentKind>,
    activity: AppCompatActivity,
    source: SourceProfile,
    isRetry: Boolean
): List<MediaEntry> {
    return kinds
        .map { kind ->
            async { loadKindAction(activity, source, kind, isRetry) }
        }
        .awaitAll()
        .flatten()
}
