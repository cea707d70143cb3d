/*
 * Warms caches when the app starts, so the first screens for the current source can render from
 * memory. start launches one background pass that preloads each content kind in parallel and then
 * queues home-screen artwork. For each kind, results come from ContentCacheStore on disk when
 * present, otherwise from ContentRepository under a two-permit semaphore. Fresh results are
 * written back to disk and kept in warmKinds, keyed by source id and kind name. Screens read that
 * map through snapshot and can wait for the first pass with awaitInitialPass.
 */
package com.example.meintv

import android.content.Context
import coil.Coil
import coil.request.ImageRequest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

object StartupPreloader {
    /**
     * Result of one kind's preload; non-Xtream sources store an empty categories list and a null
     * selectedCategory.
     */
    data class WarmKind(
        val sourceId: String,
        val kind: ContentKind,
        val categories: List<ContentCategory>,
        val selectedCategory: ContentCategory?,
        val items: List<MediaEntry>,
        val epgUrl: String?
    )

    /**
     * Checked once without the lock and again inside it, so two concurrent start calls cannot both
     * launch a pass.
     */
    @Volatile private var started = false
    /**
     * SupervisorJob keeps a failed launch from cancelling the scope for later work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val warmKinds = ConcurrentHashMap<String, WarmKind>()
    /**
     * Completed only from start's finally block, so it resolves even when no source is selected or
     * the pass throws; direct prewarmSource calls never complete it.
     */
    private val initialReady = CompletableDeferred<Unit>()
    // At most two network loads run at the same time during preloading.
    private val networkGate = Semaphore(2)

    fun start(context: Context) {
        if (started) return
        synchronized(this) {
            if (started) return
            started = true
        }
        PerfMetrics.begin("Startup preload")
        // Only the application context is captured by the coroutine, so an Activity passed in is
        // not held by the background pass.
        val appContext = context.applicationContext
        scope.launch {
            try {
                val store = SourceStore(appContext)
                val source = store.current() ?: return@launch
                prewarmSource(appContext, source, store)
            } finally {
                PerfMetrics.end("Startup preload")
                initialReady.takeUnless { it.isCompleted }?.complete(Unit)
            }
        }
    }

    /**
     * Returns only after every requested kind finishes; any exception escaping one preloadKind
     * cancels its siblings and is rethrown to the caller, and home artwork is then skipped.
     */
    suspend fun prewarmSource(
        context: Context,
        source: SourceProfile,
        store: SourceStore = SourceStore(context.applicationContext),
        kinds: List<ContentKind> = listOf(ContentKind.LIVE, ContentKind.VOD, ContentKind.SERIES)
    ) {
        val appContext = context.applicationContext
        coroutineScope {
            kinds.map { kind ->
                async { preloadKind(appContext, store, source, kind) }
            }.awaitAll()
        }
        preloadHomeArtwork(appContext, source)
    }

    suspend fun awaitInitialPass(timeoutMs: Long): Boolean {
        if (initialReady.isCompleted) return true
        // Clamping to at least 1 ms means a zero or negative timeout still gets one short wait
        // instead of failing at once; a timeout yields false.
        return withTimeoutOrNull(timeoutMs.coerceAtLeast(1L)) {
            initialReady.await()
            true
        } ?: false
    }

    fun snapshot(sourceId: String, kind: ContentKind): WarmKind? =
        warmKinds[key(sourceId, kind)]

    private suspend fun preloadKind(
        context: Context,
        store: SourceStore,
        source: SourceProfile,
        kind: ContentKind
    ) {
        val cache = ContentCacheStore(context)
        // Non-Xtream sources load the whole list for a kind at once, and a failed load returns
        // without touching warmKinds.
        if (!source.isXtream) {
            val cached = cache.readLocalKind(source.id, kind)
            // A permit is taken only on a cache miss, and only a successful network result is
            // written back to disk.
            val result = cached?.let { LoadResult(it.items, it.epgUrl) } ?: networkGate.withPermit {
                runCatching { ContentRepository.load(source, kind) }.getOrNull()
            }?.also { cache.writeLocalKind(source.id, kind, it) } ?: return
            warmKinds[key(source.id, kind)] = WarmKind(
                sourceId = source.id,
                kind = kind,
                categories = emptyList(),
                selectedCategory = null,
                items = result.items,
                epgUrl = result.epgUrl
            )
            preloadArtwork(context, result.items, artworkLimit(kind))
            return
        }

        // An empty list counts as missing, so it is neither trusted from cache nor written back.
        var categories = cache.readCategories(source.id, kind)?.categories.orEmpty()
        if (categories.isEmpty()) {
            categories = networkGate.withPermit {
                runCatching { ContentRepository.loadCategories(source, kind) }.getOrDefault(emptyList())
            }
            if (categories.isNotEmpty()) cache.writeCategories(source.id, kind, categories)
        }
        if (categories.isEmpty()) return

        val preferences = store.xtreamContentPreferences(source.id)
        val hidden = store.hiddenCategories(source.id, kind)
        val alwaysVisible = store.additionalCategories(source.id, kind)
        // A category must not be hidden and must pass the safety filters; then it stays if it is
        // always visible, if all provider categories are shown, or if it passes the content
        // filters and either no countries are selected or its name matches one. So a hidden
        // category stays out even when it is also always visible.
        val visible = categories.filter { category ->
            category.id !in hidden && XtreamCategoryClassifier.passesSafetyFilters(category.name, preferences) &&
                    (
                        category.id in alwaysVisible ||
                            preferences.showAllProviderCategories ||
                                (
                                    XtreamCategoryClassifier.passesContentFilters(category.name, preferences) &&
                                        (
                                            preferences.selectedCountries.isEmpty() ||
                                                XtreamCategoryClassifier.matchesCountryFilter(category.name, preferences)
                                            )
                                        )
                        )
        }
        // The favorites pseudo-selections are ignored, so the pass falls back to the first visible
        // category; with nothing visible, the kind is not warmed.
        val selectedId = store.selectedCategoryId(source.id, kind)
            ?.takeIf { it != "__favorites__" && it != "__favorites_series__" }
        val current = selectedId?.let { id -> visible.firstOrNull { it.id == id } } ?: visible.firstOrNull() ?: return

        val cached = cache.readCategory(source.id, kind, current.id)
        val result = cached?.let { LoadResult(it.items, it.epgUrl) } ?: networkGate.withPermit {
            runCatching { ContentRepository.loadCategory(source, kind, current) }.getOrNull()
        }?.also { cache.writeCategory(source.id, kind, current.id, it) } ?: return
        // categories holds the full unfiltered list, while selectedCategory comes from the visible
        // subset.
        warmKinds[key(source.id, kind)] = WarmKind(
            sourceId = source.id,
            kind = kind,
            categories = categories,
            selectedCategory = current,
            items = result.items,
            epgUrl = result.epgUrl
        )
        preloadArtwork(context, result.items, artworkLimit(kind))
    }

    private fun preloadHomeArtwork(context: Context, source: SourceProfile) {
        val library = LibraryStore(context)
        // Up to 8 recent entries, 5 live favorites and the last live channel, which is at most 14
        // entries before deduplication; at most 12 logos are then queued.
        val entries = buildList {
            addAll(library.recent(source.id).take(8))
            addAll(library.favorites(source.id, ContentKind.LIVE).take(5))
            readLastLive(context, source)?.let(::add)
        }.distinctBy { it.stableKey() }
        preloadArtwork(context, entries, limit = 12)
    }

    private fun readLastLive(context: Context, source: SourceProfile): MediaEntry? =
        SourceStore(context).lastLive(source.id)

    private fun preloadArtwork(context: Context, items: List<MediaEntry>, limit: Int) {
        // Logos are trimmed and kept only with an http or https scheme, matched
        // case-insensitively; distinct runs before take, so repeated URLs do not use up the limit.
        val urls = items.asSequence()
            .mapNotNull { it.logo?.trim()?.takeIf { url -> url.startsWith("https://", true) || url.startsWith("http://", true) } }
            .distinct()
            .take(limit)
            .toList()
        if (urls.isEmpty()) return
        val loader = Coil.imageLoader(context)
        // Requests are enqueued without waiting, and the 360 by 360 size targets Coil's cache for
        // that size.
        urls.forEach { url ->
            loader.enqueue(
                ImageRequest.Builder(context)
                    .data(url)
                    .size(360, 360)
                    .build()
            )
        }
    }

    private fun artworkLimit(kind: ContentKind): Int =
        when (kind) {
            ContentKind.LIVE -> 5
            ContentKind.VOD -> 10
            ContentKind.SERIES -> 10
        }

    /**
     * For example, source "abc" with LIVE gives the key "abc|LIVE".
     */
    private fun key(sourceId: String, kind: ContentKind): String =
        "$sourceId|${kind.name}"
}
