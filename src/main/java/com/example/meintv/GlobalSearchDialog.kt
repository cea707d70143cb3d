package com.example.meintv

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Normalizer
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Full-screen search over the live channels, their current and next programmes, the films and the
 * series of one source. A chosen hit goes to onOpen after the dialog has closed.
 */
object GlobalSearchDialog {
    private const val HISTORY_KEY = "queries"
    private const val HISTORY_MAX = 8

    enum class SearchFilter { ALL, TV, MOVIES, SERIES }

    enum class SearchSection { PROGRAM, CHANNEL, MOVIE, SERIES }

    data class SearchHit(
        val section: SearchSection,
        val target: MediaEntry,
        val program: Program? = null,
        val opensReplay: Boolean = false,
        val title: String,
        val subtitle: String,
        val score: Int,
        val stableResultKey: String
    )

    sealed class SearchRow {
        data class Header(val title: String, val count: Int) : SearchRow()
        data class Result(val hit: SearchHit) : SearchRow()
    }

    class SearchAdapter(private val onOpen: (SearchHit) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var rows: List<SearchRow> = emptyList()

        fun submit(rows: List<SearchRow>) {
            this.rows = rows
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = rows.size

        override fun getItemViewType(position: Int): Int = if (rows[position] is SearchRow.Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            val view = if (viewType == 0) {
                TextView(context).apply {
                    textSize = 14f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(context.getColor(R.color.accent))
                    setPadding(dp(context, 4), dp(context, 14), dp(context, 4), dp(context, 6))
                }
            } else {
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.item_bg)
                    setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8))
                    isFocusable = true
                    isClickable = true
                    addView(TextView(context).apply { textSize = 16f; setTextColor(context.getColor(R.color.text)) })
                    addView(TextView(context).apply { textSize = 12f; setTextColor(context.getColor(R.color.muted)) })
                }
            }
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(context, 4) }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is SearchRow.Header -> (holder.itemView as TextView).text = "${row.title} (${row.count})"
                is SearchRow.Result -> {
                    val item = holder.itemView as LinearLayout
                    (item.getChildAt(0) as TextView).text = row.hit.title
                    (item.getChildAt(1) as TextView).text = row.hit.subtitle
                    item.setOnClickListener { onOpen(row.hit) }
                }
            }
        }
    }

    /** Query, filter and scroll position of the last opened hit, restored when the dialog reopens for that source. */
    var lastQuery: String = ""
    var lastFilter: SearchFilter = SearchFilter.ALL
    var lastScrollPosition: Int = 0
    var pendingRestoreSourceId: String? = null

    /** Lower case without accents; every run of other characters than letters and digits becomes one space. */
    fun normalized(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    fun matchesTokens(searchable: String, tokens: List<String>): Boolean =
        tokens.all { searchable.contains(normalized(it)) }

    /** Lower is better: the whole title, then its start, then the start of a word, then anywhere, then only other fields. */
    fun titleScore(normalizedTitle: String, query: String): Int {
        val wanted = normalized(query)
        return when {
            normalizedTitle == wanted -> 0
            normalizedTitle.startsWith(wanted) -> 1
            normalizedTitle.split(' ').any { it.startsWith(wanted) } -> 2
            normalizedTitle.contains(wanted) -> 3
            else -> 4
        }
    }

    fun sectionLimit(section: SearchSection): Int = when (section) {
        SearchSection.PROGRAM -> 30
        SearchSection.CHANNEL -> 30
        SearchSection.MOVIE -> 50
        SearchSection.SERIES -> 50
    }

    fun sectionTitle(context: Context, section: SearchSection): String = when (section) {
        SearchSection.PROGRAM -> UiText.detail(context, "Sendungen", "Programmes")
        SearchSection.CHANNEL -> UiText.detail(context, "Sender", "Channels")
        SearchSection.MOVIE -> UiText.detail(context, "Filme", "Movies")
        SearchSection.SERIES -> UiText.detail(context, "Serien", "Series")
    }

    /** The profile's recent queries, newest first. */
    fun history(context: Context): List<String> {
        val raw = historyPrefs(context).getString(HISTORY_KEY, null) ?: return emptyList()
        val array = JSONArray(raw)
        return (0 until array.length()).map { array.getString(it) }
    }

    fun addHistory(context: Context, query: String) {
        val queries = (listOf(query) + history(context).filterNot { it.equals(query, ignoreCase = true) }).take(HISTORY_MAX)
        historyPrefs(context).edit().putString(HISTORY_KEY, JSONArray(queries).toString()).apply()
    }

    suspend fun loadEpg(source: SourceProfile, live: List<MediaEntry>): Map<String, List<Program>> =
        withContext(Dispatchers.IO) { loadEpgMap(live, source) }

    fun mergeEpg(programs: Map<String, List<Program>>) {
        if (programs.isNotEmpty()) EpgCache.programs = EpgCache.programs + programs
    }

    fun show(activity: AppCompatActivity, source: SourceProfile, onOpen: (MediaEntry) -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val queryJob = Ref.ObjectRef<Job?>()
        val loadJob = Ref.ObjectRef<Job?>()
        val queryGeneration = Ref.IntRef()
        val loadGeneration = Ref.IntRef()
        val pendingScrollRestore = Ref.IntRef().apply { element = -1 }
        val liveFinished = Ref.BooleanRef()
        val moviesFinished = Ref.BooleanRef()
        val seriesFinished = Ref.BooleanRef()
        val epgFinished = Ref.BooleanRef()
        val selectedFilter = Ref.ObjectRef<SearchFilter>().apply { element = SearchFilter.ALL }
        val applyQuery = Ref.ObjectRef<(() -> Unit)?>()
        val catalogByKind = mutableMapOf<ContentKind, List<MediaEntry>>()
        val chipButtons = LinkedHashMap<SearchFilter, Button>()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(activity.getColor(R.color.bg))
            setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 12))
        }
        val input = EditText(activity).apply {
            hint = UiText.detail(activity, "Sender, Sendungen, Filme, Serien suchen", "Search channels, programmes, movies, series")
            setSingleLine()
            setTextColor(activity.getColor(R.color.text))
            setHintTextColor(activity.getColor(R.color.muted))
            setBackgroundResource(R.drawable.input_bg)
            setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10))
        }
        val historyRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val historyScroller = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            visibility = View.GONE
            addView(historyRow)
        }
        val chipRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val status = TextView(activity).apply {
            textSize = 12f
            setTextColor(activity.getColor(R.color.muted))
            setPadding(0, dp(activity, 8), 0, dp(activity, 4))
        }
        val layoutManager = LinearLayoutManager(activity)
        val recycler = RecyclerView(activity).apply { this.layoutManager = layoutManager }
        val adapter = SearchAdapter(SearchHitOpenHandler(input, activity, selectedFilter, layoutManager, source, dialog, onOpen))
        recycler.adapter = adapter

        fun chip(label: String, onClick: () -> Unit) = Button(activity).apply {
            text = label
            isAllCaps = false
            setTextColor(activity.getColor(R.color.text))
            setBackgroundResource(R.drawable.modern_button_bg)
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 40))
                .apply { marginEnd = dp(activity, 8) }
        }
        history(activity).forEach { query ->
            historyRow.addView(chip("🕘 $query") {
                input.setText(query)
                input.setSelection(input.text.length)
            })
        }
        val filterLabels = listOf(
            SearchFilter.ALL to UiText.detail(activity, "Alle", "All"),
            SearchFilter.TV to UiText.detail(activity, "TV", "TV"),
            SearchFilter.MOVIES to UiText.detail(activity, "Filme", "Movies"),
            SearchFilter.SERIES to UiText.detail(activity, "Serien", "Series")
        )
        filterLabels.forEach { (filter, label) ->
            chipButtons[filter] = chip(label) {
                selectedFilter.element = filter
                chipButtons.forEach { (key, button) -> button.isSelected = key == filter }
                applyQuery.element?.invoke()
            }.also(chipRow::addView)
        }
        val reload = ForceReloadHandler(
            loadGeneration, loadJob, source, catalogByKind, liveFinished, moviesFinished, seriesFinished,
            epgFinished, applyQuery, activity, dialog
        )
        chipRow.addView(chip("⟳ " + UiText.detail(activity, "Neu laden", "Reload")) { reload(true) })

        // Reopened after a hit of this source: the last query, filter and position come back.
        if (pendingRestoreSourceId == source.id) {
            input.setText(lastQuery)
            input.setSelection(input.text.length)
            selectedFilter.element = lastFilter
            pendingScrollRestore.element = lastScrollPosition
        }
        chipButtons.forEach { (key, button) -> button.isSelected = key == selectedFilter.element }

        val focusChipOrHistory = FocusChipOrHistory(chipButtons, selectedFilter, historyScroller, historyRow)
        input.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {
                focusChipOrHistory()
                true
            } else {
                false
            }
        }

        root.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(historyScroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(activity, 8) })
        root.addView(chipRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(activity, 8) })
        root.addView(status)
        root.addView(recycler, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        applyQuery.element = GlobalSearchQueryRunner(
            input, historyScroller, activity, queryJob, queryGeneration, adapter, catalogByKind, status,
            selectedFilter, liveFinished, moviesFinished, seriesFinished, epgFinished, source, dialog,
            pendingScrollRestore, recycler, layoutManager
        )
        input.addTextChangedListener(GlobalSearchQueryWatcher(applyQuery))
        dialog.setContentView(root)
        dialog.setOnDismissListener {
            queryJob.element?.cancel()
            loadJob.element?.cancel()
        }
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        input.requestFocus()
        reload(false)
    }

    private fun historyPrefs(context: Context) = context.getSharedPreferences(
        ProfileStore(context).scopedPrefsName("meintv_search_history"),
        Context.MODE_PRIVATE
    )

    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}

internal fun allLoadingFinished(
    liveFinished: Ref.BooleanRef,
    moviesFinished: Ref.BooleanRef,
    seriesFinished: Ref.BooleanRef,
    epgFinished: Ref.BooleanRef
): Boolean = liveFinished.element && moviesFinished.element && seriesFinished.element && epgFinished.element

/** Names the parts still loading, e.g. "Lade Filme, EPG…". */
internal fun pendingLoadsSummary(
    liveFinished: Ref.BooleanRef,
    source: SourceProfile,
    moviesFinished: Ref.BooleanRef,
    seriesFinished: Ref.BooleanRef,
    epgFinished: Ref.BooleanRef
): String {
    val parts = listOfNotNull(
        "Sender".takeIf { !liveFinished.element },
        "Filme".takeIf { source.isXtream && !moviesFinished.element },
        "Serien".takeIf { source.isXtream && !seriesFinished.element },
        "EPG".takeIf { !epgFinished.element }
    )
    return "Lade " + parts.joinToString(", ") + "…"
}

/** Scrolls to a restored position once loading is done or the rows reach it. */
internal fun maybeRestoreScroll(
    pendingScrollRestore: Ref.IntRef,
    recycler: RecyclerView,
    liveFinished: Ref.BooleanRef,
    moviesFinished: Ref.BooleanRef,
    seriesFinished: Ref.BooleanRef,
    epgFinished: Ref.BooleanRef,
    adapter: GlobalSearchDialog.SearchAdapter,
    layoutManager: LinearLayoutManager
) {
    val position = pendingScrollRestore.element
    if (position < 0) return
    if (adapter.itemCount <= position && !allLoadingFinished(liveFinished, moviesFinished, seriesFinished, epgFinished)) return
    pendingScrollRestore.element = -1
    recycler.post { layoutManager.scrollToPositionWithOffset(position.coerceAtMost(adapter.itemCount - 1).coerceAtLeast(0), 0) }
}

/** Focuses the first history chip; false when the history row is hidden or empty. */
internal fun focusHistory(historyScroller: HorizontalScrollView, historyRow: LinearLayout): Boolean {
    if (historyScroller.visibility != View.VISIBLE || historyRow.childCount == 0) return false
    return historyRow.getChildAt(0).requestFocus()
}
