/*
 * Turns a query into the flat header-and-result rows of the global search. It matches live
 * channels, their current and next EPG programs, movies and series against the query's tokens,
 * keeps one hit per result key, and sorts each section by score and then normalized title. It then
 * emits the sections in a filter-dependent order, capped by a per-section limit. The filter
 * snapshot decides both which lists are scanned and which sections are emitted.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity
import com.example.meintv.GlobalSearchDialog.SearchFilter
import com.example.meintv.GlobalSearchDialog.SearchHit
import com.example.meintv.GlobalSearchDialog.SearchRow
import com.example.meintv.GlobalSearchDialog.SearchSection
import com.example.meintv.GlobalSearchDialog.matchesTokens
import com.example.meintv.GlobalSearchDialog.normalized
import com.example.meintv.GlobalSearchDialog.sectionLimit
import com.example.meintv.GlobalSearchDialog.sectionTitle
import com.example.meintv.GlobalSearchDialog.titleScore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun buildSearchRows(
    query: String,
    filterSnapshot: SearchFilter,
    live: List<MediaEntry>,
    movies: List<MediaEntry>,
    series: List<MediaEntry>,
    activity: AppCompatActivity
): List<SearchRow> {
    // Splitting on runs of whitespace and dropping blanks turns "  news   today " into two tokens;
    // matching uses these tokens, while scoring is given the raw query.
    val tokens = query.split(Regex("\\s+")).filter { it.isNotBlank() }
    val hits = mutableListOf<SearchHit>()
    // Read once so that every channel's current and next program is resolved against the same
    // instant.
    val now = System.currentTimeMillis()
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    if (filterSnapshot == SearchFilter.ALL || filterSnapshot == SearchFilter.TV) {
        live.forEach { entry ->
            val searchableChannel = normalized(listOfNotNull(entry.name, entry.group, entry.secondaryText).joinToString(" "))
            if (matchesTokens(searchableChannel, tokens)) {
                hits += SearchHit(
                    section = SearchSection.CHANNEL,
                    target = entry,
                    title = entry.name,
                    subtitle = "Sender  •  ${entry.group ?: "Live-TV"}",
                    score = titleScore(normalized(entry.name), query),
                    stableResultKey = "channel:${entry.stableKey()}"
                )
            }

            // The current and next programs are checked independently of the channel match, so a
            // channel whose own text misses can still contribute program hits.
            EpgCache.current(entry, now)?.let { program ->
                val searchable = normalized(program.title + " " + program.description)
                if (matchesTokens(searchable, tokens)) {
                    hits += SearchHit(
                        section = SearchSection.PROGRAM,
                        target = entry,
                        program = program,
                        opensReplay = false,
                        title = program.title,
                        subtitle = "Jetzt auf ${entry.name}  •  bis ${timeFormat.format(Date(program.stop))}",
                        score = titleScore(normalized(program.title), query),
                        stableResultKey = "program-now:${entry.stableKey()}:${program.start}"
                    )
                }
            }

            // Upcoming programs open replay and get 20 added to their score; because lower scores
            // sort first, a next program with base score 5 ranks as 25 and lands after current
            // programs scoring up to 25.
            EpgCache.next(entry, now)?.let { program ->
                val searchable = normalized(program.title + " " + program.description)
                if (matchesTokens(searchable, tokens)) {
                    hits += SearchHit(
                        section = SearchSection.PROGRAM,
                        target = entry,
                        program = program,
                        opensReplay = true,
                        title = program.title,
                        subtitle = "Danach auf ${entry.name}  •  ab ${timeFormat.format(Date(program.start))}",
                        score = titleScore(normalized(program.title), query) + 20,
                        stableResultKey = "program-next:${entry.stableKey()}:${program.start}"
                    )
                }
            }
        }
    }

    if (filterSnapshot == SearchFilter.ALL || filterSnapshot == SearchFilter.MOVIES) {
        movies.forEach { entry ->
            val searchableMovie = normalized(listOfNotNull(entry.name, entry.group, entry.secondaryText, entry.description).joinToString(" "))
            if (matchesTokens(searchableMovie, tokens)) {
                hits += SearchHit(
                    section = SearchSection.MOVIE,
                    target = entry,
                    title = entry.name,
                    subtitle = "Film  •  ${entry.secondaryText ?: entry.group ?: "Mediathek"}",
                    score = titleScore(normalized(entry.name), query),
                    stableResultKey = "movie:${entry.stableKey()}"
                )
            }
        }
    }

    if (filterSnapshot == SearchFilter.ALL || filterSnapshot == SearchFilter.SERIES) {
        series.forEach { entry ->
            val searchableSeries = normalized(listOfNotNull(entry.name, entry.group, entry.secondaryText, entry.description).joinToString(" "))
            if (matchesTokens(searchableSeries, tokens)) {
                hits += SearchHit(
                    section = SearchSection.SERIES,
                    target = entry,
                    title = entry.name,
                    subtitle = "Serie  •  ${entry.secondaryText ?: entry.group ?: "Serien"}",
                    score = titleScore(normalized(entry.name), query),
                    stableResultKey = "series:${entry.stableKey()}"
                )
            }
        }
    }

    // Keys combine a section prefix with the entry's stable key (plus start time for programs), so
    // only the first hit per key survives, e.g. when the same entry appears twice in a list.
    val uniqueHits = hits.distinctBy { it.stableResultKey }
    // Within each section hits are sorted ascending by score, with ties broken by normalized
    // title.
    val grouped = uniqueHits
        .groupBy { it.section }
        .mapValues { (_, entries) ->
            entries.sortedWith(compareBy<SearchHit> { it.score }.thenBy { normalized(it.title) })
        }

    val rows = mutableListOf<SearchRow>()
    // TV puts programs above channels; ALL uses that order followed by movies and series; sections
    // without hits are skipped below.
    val orderedSections = when (filterSnapshot) {
        SearchFilter.TV -> listOf(SearchSection.PROGRAM, SearchSection.CHANNEL)
        SearchFilter.MOVIES -> listOf(SearchSection.MOVIE)
        SearchFilter.SERIES -> listOf(SearchSection.SERIES)
        SearchFilter.ALL -> listOf(SearchSection.PROGRAM, SearchSection.CHANNEL, SearchSection.MOVIE, SearchSection.SERIES)
    }
    orderedSections.forEach { section ->
        val sectionHits = grouped[section].orEmpty().take(sectionLimit(section))
        if (sectionHits.isNotEmpty()) {
            // The header count is the number of rows shown after the limit, not the total matched.
            rows += SearchRow.Header(sectionTitle(activity, section), sectionHits.size)
            sectionHits.forEach { rows += SearchRow.Result(it) }
        }
    }

    return rows
}
