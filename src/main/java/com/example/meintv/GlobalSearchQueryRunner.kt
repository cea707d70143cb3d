/*
 * Runs the global search for the current input text whenever it is invoked, and it is called again
 * on each edit and after each catalog load. Each call cancels the previous search job and
 * increments a shared generation counter. A query shorter than two normalized characters clears
 * the results and shows a readiness or loading status. Longer queries snapshot the filter and
 * catalog lists, wait briefly, and build rows on a background dispatcher. Back on the main thread,
 * the rows are submitted only if no newer call has run and the dialog is still showing. The Ref
 * holders are shared with the loaders, which set the finished flags.
 */
package com.example.meintv

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Ref holders are mutable cells shared with the dialog and the loaders, so job, generation,
 * filter and finished flags persist across invocations and reflect changes made elsewhere.
 */
internal class GlobalSearchQueryRunner(
    private val input: EditText,
    private val historyScroller: HorizontalScrollView,
    private val activity: AppCompatActivity,
    private val queryJob: Ref.ObjectRef<Job?>,
    private val queryGeneration: Ref.IntRef,
    private val adapter: GlobalSearchDialog.SearchAdapter,
    private val catalogByKind: Map<ContentKind, List<MediaEntry>>,
    private val status: TextView,
    private val selectedFilter: Ref.ObjectRef<GlobalSearchDialog.SearchFilter>,
    private val liveFinished: Ref.BooleanRef,
    private val moviesFinished: Ref.BooleanRef,
    private val seriesFinished: Ref.BooleanRef,
    private val epgFinished: Ref.BooleanRef,
    private val source: SourceProfile,
    private val dialog: Dialog,
    private val pendingScrollRestore: Ref.IntRef,
    private val recycler: RecyclerView,
    private val layoutManager: LinearLayoutManager
) : Function0<Unit> {
    override fun invoke() {
        val query = input.text?.toString().orEmpty().trim()
        val normalizedQuery = GlobalSearchDialog.normalized(query)
        // The history row shows only for a blank query with saved history, so typing even one
        // character hides it.
        historyScroller.visibility = if (query.isBlank() && GlobalSearchDialog.history(activity).isNotEmpty()) View.VISIBLE else View.GONE
        // Cancelling first and bumping the generation means an earlier job whose results arrive
        // later fails the check at launch end and discards them.
        queryJob.element?.cancel()
        queryGeneration.element += 1
        val generation = queryGeneration.element
        // The length is checked after normalization, so a query that normalizes to one character
        // clears results, and the already-cancelled job cannot fill them back in.
        if (normalizedQuery.length < 2) {
            adapter.submit(emptyList())
            val loadedCount = catalogByKind.values.sumOf { it.size }
            status.text = if (allLoadingFinished(liveFinished, moviesFinished, seriesFinished, epgFinished)) {
                "$loadedCount Inhalte bereit • mindestens 2 Zeichen eingeben"
            } else {
                pendingLoadsSummary(liveFinished, source, moviesFinished, seriesFinished, epgFinished)
            }
            return
        }
        // The filter and lists are captured on the main thread before launching, so later filter
        // changes or catalog replacements by a loader do not affect this run; absent kinds become
        // empty lists.
        val filter = selectedFilter.element
        val live = catalogByKind[ContentKind.LIVE].orEmpty()
        val movies = catalogByKind[ContentKind.VOD].orEmpty()
        val series = catalogByKind[ContentKind.SERIES].orEmpty()
        status.text = run {
            val allFinished = allLoadingFinished(liveFinished, moviesFinished, seriesFinished, epgFinished)
            val loadingSummary = pendingLoadsSummary(liveFinished, source, moviesFinished, seriesFinished, epgFinished)
            if (allFinished) {
                "Suche…"
            } else {
                "Suche…  •  $loadingSummary"
            }
        }
        queryJob.element = activity.lifecycleScope.launch {
            // The 220 ms delay debounces typing, because each keystroke cancels the waiting job,
            // so only a pause this long starts a search.
            delay(220)
            val rows = withContext(Dispatchers.Default) {
                buildSearchRows(
                    query = normalizedQuery,
                    filterSnapshot = filter,
                    live = live,
                    movies = movies,
                    series = series,
                    activity = activity
                )
            }
            // This stale guard is needed because the search may finish after a newer query started
            // or the dialog closed.
            if (generation != queryGeneration.element || !dialog.isShowing) return@launch
            adapter.submit(rows)
            // Only Result rows count as hits, and other SearchRow kinds are ignored; for example,
            // rows with one Result and two other entries give "1 Treffer".
            val resultCount = rows.count { it is GlobalSearchDialog.SearchRow.Result }
            val allFinished = allLoadingFinished(liveFinished, moviesFinished, seriesFinished, epgFinished)
            status.text = if (resultCount > 0) {
                if (allFinished) {
                    "$resultCount Treffer"
                } else {
                    "$resultCount Treffer  •  " + pendingLoadsSummary(liveFinished, source, moviesFinished, seriesFinished, epgFinished)
                }
            } else {
                // The empty-result hint shows only once all loads are finished, since pending
                // catalogs may still produce hits.
                if (!allFinished) {
                    "Noch keine Treffer  •  " + pendingLoadsSummary(liveFinished, source, moviesFinished, seriesFinished, epgFinished)
                } else {
                    "Keine Treffer für „$query“ • Suchbegriff kürzen oder anderen Filter wählen"
                }
            }
            // This runs after submit so the adapter already holds the new rows when scroll
            // restoration is considered.
            maybeRestoreScroll(
                pendingScrollRestore,
                recycler,
                liveFinished,
                moviesFinished,
                seriesFinished,
                epgFinished,
                adapter,
                layoutManager
            )
        }
    }
}
