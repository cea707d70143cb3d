/*
 * Mirrors the movie loader for series. The series list is stored under SERIES and seriesFinished
 * is set, then the query is rerun. A stale generation or a closed dialog leaves the map and flag
 * untouched.
 */
package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

internal suspend fun loadSeriesCatalog(
    activity: AppCompatActivity,
    source: SourceProfile,
    force: Boolean,
    generation: Int,
    loadGeneration: Ref.IntRef,
    dialog: Dialog,
    catalogByKind: MutableMap<ContentKind, List<MediaEntry>>,
    seriesFinished: Ref.BooleanRef,
    applyQuery: Ref.ObjectRef<Function0<Unit>?>
) {
    val loaded = GlobalSearchCatalog.loadKind(activity, source, ContentKind.SERIES, force)
    if (generation != loadGeneration.element || !dialog.isShowing) return
    catalogByKind[ContentKind.SERIES] = loaded
    // Setting the flag before invoking the query lets the rerun's loading status stop listing
    // series as pending.
    seriesFinished.element = true
    (applyQuery.element
        ?: throw UninitializedPropertyAccessException("lateinit property applyQuery has not been initialized"))
        .invoke()
}
