/*
 * Restarts the catalog load behind the search dialog and can first throw away cached data. Each
 * call bumps a shared generation counter and cancels the previous job. The coroutine then loads
 * live entries, then movies and series side by side for Xtream sources, and EPG programs last. The
 * finished flags, the catalog map and the applyQuery callback are shared with the dialog.
 * applyQuery reruns after each stage so the results refresh as data arrives.
 */
package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class ForceReloadHandler(
    private val loadGeneration: Ref.IntRef,
    private val loadJob: Ref.ObjectRef<Job?>,
    private val source: SourceProfile,
    private val catalogByKind: MutableMap<ContentKind, List<MediaEntry>>,
    private val liveFinished: Ref.BooleanRef,
    private val moviesFinished: Ref.BooleanRef,
    private val seriesFinished: Ref.BooleanRef,
    private val epgFinished: Ref.BooleanRef,
    private val applyQuery: Ref.ObjectRef<(() -> Unit)?>,
    private val activity: AppCompatActivity,
    private val dialog: Dialog,
) : (Boolean) -> Unit {
    override fun invoke(force: Boolean) {
        // The coroutine keeps this snapshot and later compares it with the counter. If call A sets
        // 1 and call B sets 2, A's results are dropped because 1 differs from 2.
        loadGeneration.element++
        val generation = loadGeneration.element
        // Cancellation only stops a job at its suspension points, so the generation checks below
        // are still needed for a stage that finishes anyway.
        loadJob.element?.cancel()
        if (force) {
            GlobalSearchCatalog.invalidate(source.id)
            catalogByKind.clear()
            EpgCache.programs = emptyMap()
        }
        liveFinished.element = false
        // Non-Xtream sources have no movie or series stage. These flags start true, so only live
        // and EPG stay pending.
        moviesFinished.element = !source.isXtream
        seriesFinished.element = !source.isXtream
        // applyQuery runs once before any load returns, so the view shows the cleared state. It
        // throws if the callback was never assigned.
        epgFinished.element = false
        (applyQuery.element
            ?: throw UninitializedPropertyAccessException("lateinit property applyQuery has not been initialized"))
            .invoke()

        loadJob.element = activity.lifecycleScope.launch {
            val live = GlobalSearchCatalog.loadKind(
                activity,
                source,
                ContentKind.LIVE,
                force,
            )

            // Drop results of a superseded load or of a dialog that is no longer shown
            if (generation != loadGeneration.element || !dialog.isShowing) return@launch
            catalogByKind[ContentKind.LIVE] = live
            liveFinished.element = true
            (applyQuery.element
                ?: throw UninitializedPropertyAccessException("lateinit property applyQuery has not been initialized"))
                .invoke()

            if (source.isXtream) {
                // coroutineScope finishes only after both child loads end, so EPG loading starts
                // only after movies and series are done.
                coroutineScope {
                    val movieJob = launch {
                        loadMovieCatalog(
                            activity = activity,
                            source = source,
                            force = force,
                            generation = generation,
                            loadGeneration = loadGeneration,
                            dialog = dialog,
                            catalogByKind = catalogByKind,
                            moviesFinished = moviesFinished,
                            applyQuery = applyQuery,
                        )
                    }
                    val seriesJob = launch {
                        loadSeriesCatalog(
                            activity = activity,
                            source = source,
                            force = force,
                            generation = generation,
                            loadGeneration = loadGeneration,
                            dialog = dialog,
                            catalogByKind = catalogByKind,
                            seriesFinished = seriesFinished,
                            applyQuery = applyQuery,
                        )
                    }
                    movieJob.join()
                    seriesJob.join()
                }
            }

            // The EPG load always runs on the live list, even after a newer call has started. The
            // check below decides whether its result is used.
            val programs = GlobalSearchDialog.loadEpg(
                source,
                live,
            )

            if (generation == loadGeneration.element && dialog.isShowing) {
                GlobalSearchDialog.mergeEpg(programs)
                epgFinished.element = true
                (applyQuery.element
                    ?: throw UninitializedPropertyAccessException("lateinit property applyQuery has not been initialized"))
                    .invoke()
            }
        }
    }
}
