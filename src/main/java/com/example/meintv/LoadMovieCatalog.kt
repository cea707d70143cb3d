/*
 * Loads the movie catalog and reruns the current search so hits and status include movies. The
 * result is dropped if a newer load generation started or the dialog closed, and the finished flag
 * then stays unset.
 */
package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

internal suspend fun loadMovieCatalog(
    activity: AppCompatActivity,
    source: SourceProfile,
    force: Boolean,
    generation: Int,
    loadGeneration: Ref.IntRef,
    dialog: Dialog,
    catalogByKind: MutableMap<ContentKind, List<MediaEntry>>,
    moviesFinished: Ref.BooleanRef,
    applyQuery: Ref.ObjectRef<Function0<Unit>?>
) {
    val loaded = GlobalSearchCatalog.loadKind(activity, source, ContentKind.VOD, force)
    if (generation != loadGeneration.element || !dialog.isShowing) return
    // The catalog is stored before the flag is set and the query is rerun, so the rerun sees the
    // loaded movies.
    catalogByKind[ContentKind.VOD] = loaded
    moviesFinished.element = true
    (applyQuery.element
        ?: throw UninitializedPropertyAccessException("lateinit property applyQuery has not been initialized"))
        .invoke()
}
