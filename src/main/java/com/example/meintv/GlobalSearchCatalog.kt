/*
 * Caches catalog entries in memory for each source, content kind and filter signature, and loads
 * live, VOD and series entries for global search. A load first checks the cache. For VOD and
 * series it then shares one in-flight deferred among concurrent callers, fetches through the
 * Xtream loader on the IO dispatcher, removes duplicates by stableKey, stores the result and
 * writes a disk snapshot. restoreKindSnapshot can fill the cache from that snapshot without a
 * network fetch. Both maps are guarded by the cache monitor, and invalidate drops entries for one
 * source or for all sources.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object GlobalSearchCatalog {
    /**
     * Thirty minutes, or 1,800,000 ms. An entry loaded at t is still fresh at t+1,799,999 and
     * stale at t+1,800,000.
     */
    private const val CACHE_MS = 30 * 60 * 1000L
    internal const val MAX_PARALLEL_CATEGORY_REQUESTS = 4
    private val cache = mutableMapOf<CacheKey, CachedKind>()
    /**
     * Pending VOD and series loads keyed like the cache. It is only read or written while holding
     * the cache lock.
     */
    private val inFlight = mutableMapOf<CacheKey, CompletableDeferred<List<MediaEntry>>>()

    suspend fun load(activity: AppCompatActivity, source: SourceProfile, force: Boolean = false): List<MediaEntry> {
        // Sources that are not Xtream only have live content.
        val kinds = if (source.isXtream) listOf(ContentKind.LIVE, ContentKind.VOD, ContentKind.SERIES) else listOf(ContentKind.LIVE)
        return coroutineScope {
            // Kinds load concurrently inside coroutineScope, so one failure cancels the others.
            // Results are flattened and then de-duplicated across kinds.
            kinds.map { kind -> async { loadKind(activity, source, kind, force) } }
                .flatMap { it.await() }
        }.distinctBy { it.stableKey() }
    }

    suspend fun loadKindPreview(
        activity: AppCompatActivity,
        source: SourceProfile,
        kind: ContentKind,
        maxCategories: Int = 1,
    ): List<MediaEntry> {
        // loadKind returns an empty list for non-live kinds of such sources and the all-live list
        // for LIVE.
        if (!source.isXtream) return loadKind(activity, source, kind)
        // An Xtream live preview, or a category count of zero or less, yields nothing.
        if (kind == ContentKind.LIVE || maxCategories <= 0) return emptyList()
        // Previews bypass the memory cache and are never stored in it, so a partial list cannot
        // later be served as a full one.
        return loadXtreamKind(activity, source, kind, maxCategories, allowDiskCache = true).distinctBy { it.stableKey() }
    }

    fun cachedKind(
        activity: AppCompatActivity,
        source: SourceProfile,
        kind: ContentKind,
    ): List<MediaEntry>? {
        val key = CacheKey(source.id, kind, filterSignature(activity, source, kind))
        // Returns cached items whatever their age, or null when nothing is cached.
        return synchronized(cache) { cache[key] }?.items
    }

    fun isKindFresh(
        activity: AppCompatActivity,
        source: SourceProfile,
        kind: ContentKind,
    ): Boolean {
        val key = CacheKey(source.id, kind, filterSignature(activity, source, kind))
        val cached = synchronized(cache) { cache[key] } ?: return false
        // Example: loadedAt 1,000 and now 1,801,000 give a difference of 1,800,000, which is not
        // below CACHE_MS, so the result is false.
        return System.currentTimeMillis() - cached.loadedAt < CACHE_MS
    }

    suspend fun restoreKindSnapshot(
        activity: AppCompatActivity,
        source: SourceProfile,
        kind: ContentKind,
    ): List<MediaEntry>? {
        if (!source.isXtream || kind == ContentKind.LIVE) return null
        val filterSignature = filterSignature(activity, source, kind)
        val key = CacheKey(source.id, kind, filterSignature)
        // A memory hit is returned even if it is stale.
        synchronized(cache) { cache[key] }?.let { return it.items }
        val snapshot = withContext(Dispatchers.IO) {
            fetchKindSnapshot(activity, source, kind, filterSignature)
        } ?: return null
        // An empty snapshot counts as missing so the caller falls back to a real load.
        if (snapshot.items.isEmpty()) return null
        // Storing the snapshot's save time keeps freshness tied to the disk age, not the restore
        // moment.
        synchronized(cache) { cache[key] = CachedKind(snapshot.savedAtMs, snapshot.items) }
        return snapshot.items
    }

    suspend fun prewarmDiscovery(activity: AppCompatActivity, source: SourceProfile) {
        if (!source.isXtream) return
        listOf(ContentKind.VOD, ContentKind.SERIES).forEach { kind ->
            if (restoreKindSnapshot(activity, source, kind) == null) {
                loadKind(activity, source, kind)
            }
        }
    }

    suspend fun loadKind(activity: AppCompatActivity, source: SourceProfile, kind: ContentKind, force: Boolean = false): List<MediaEntry> {
        if (!source.isXtream && kind != ContentKind.LIVE) return emptyList()
        // LIVE uses the all-live cache and skips the in-flight sharing below.
        return if (kind == ContentKind.LIVE) loadAllLive(activity, source, force) else {
            val filterSignature = filterSignature(activity, source, kind)
            val key = CacheKey(source.id, kind, filterSignature)
            val now = System.currentTimeMillis()
            val cached = synchronized(cache) { cache[key] }
            if (!force && cached != null && now - cached.loadedAt < CACHE_MS) return cached.items
            val deferred = CompletableDeferred<List<MediaEntry>>()
            // Under one lock the caller either joins an existing load or registers its own. A
            // forced load does neither, so it can run alongside a normal one.
            val existing = if (!force) synchronized(cache) {
                inFlight[key].also { if (it == null) inFlight[key] = deferred }
            } else {
                null
            }
            if (existing != null) return existing.await()
            try {
                val items = if (!source.isXtream) {
                    withContext(Dispatchers.IO) { loadLiveItemsOrEmpty(source) }
                } else {
                    loadXtreamKind(activity, source, kind, allowDiskCache = !force)
                }.distinctBy { it.stableKey() }
                // The timestamp is taken before the fetch, so fetch time counts against the thirty
                // minutes.
                synchronized(cache) { cache[key] = CachedKind(now, items) }
                if (kind == ContentKind.VOD || kind == ContentKind.SERIES) {
                    withContext(Dispatchers.IO) { writeKindSnapshot(activity, source, kind, filterSignature, items) }
                }
                // Joined callers receive the same list, or below the same exception.
                if (!force) deferred.complete(items)
                items
            } catch (e: Throwable) {
                if (!force) deferred.completeExceptionally(e)
                throw e
            } finally {
                // The identity check removes the entry only if it is still this load's deferred,
                // so a later registration under the same key survives.
                if (!force) synchronized(cache) { if (inFlight[key] === deferred) inFlight.remove(key) }
            }
        }
    }

    suspend fun loadAllLive(activity: AppCompatActivity, source: SourceProfile, force: Boolean = false): List<MediaEntry> {
        // The suffix keeps the all-live list separate from the visible-live list for the same
        // signature.
        val key = CacheKey(source.id, ContentKind.LIVE, filterSignature(activity, source, ContentKind.LIVE) + "|all-live")
        val now = System.currentTimeMillis()
        val cached = synchronized(cache) { cache[key] }
        if (!force && cached != null && now - cached.loadedAt < CACHE_MS) return cached.items
        // Calls the two-argument overload that takes the source first. Concurrent callers are not
        // shared here, so each one fetches.
        val items = withContext(Dispatchers.IO) { coroutineScope { loadAllLive(source, activity) } }.distinctBy { it.stableKey() }
        synchronized(cache) { cache[key] = CachedKind(now, items) }
        return items
    }

    suspend fun loadVisibleLive(activity: AppCompatActivity, source: SourceProfile, force: Boolean = false): List<MediaEntry> {
        // Sources that are not Xtream have no visible subset, so the full live list is used.
        if (!source.isXtream) return loadAllLive(activity, source, force)
        val key = CacheKey(source.id, ContentKind.LIVE, filterSignature(activity, source, ContentKind.LIVE) + "|visible-live")
        val now = System.currentTimeMillis()
        val cached = synchronized(cache) { cache[key] }
        if (!force && cached != null && now - cached.loadedAt < CACHE_MS) return cached.items
        val items = loadXtreamKind(activity, source, ContentKind.LIVE, allowDiskCache = !force)
            .distinctBy { it.stableKey() }
        synchronized(cache) { cache[key] = CachedKind(now, items) }
        return items
    }

    fun invalidate(sourceId: String? = null) = synchronized(cache) {
        if (sourceId.isNullOrBlank()) {
            cache.clear()
            // Only completed loads are dropped so that callers still waiting on pending ones get
            // their result, which those loads then cache.
            inFlight.entries.filter { it.value.isCompleted }.map { it.key }.forEach(inFlight::remove)
        } else {
            cache.keys.filter { it.sourceId == sourceId }.forEach(cache::remove)
            inFlight.keys.filter { it.sourceId == sourceId && inFlight[it]?.isCompleted == true }.forEach(inFlight::remove)
        }
    }

    /**
     * Any preference that changes results is part of the key, so changing one causes a cache miss.
     * Old entries stay until invalidate.
     */
    private fun filterSignature(activity: AppCompatActivity, source: SourceProfile, kind: ContentKind): String {
        if (!source.isXtream) {
            val profile = ProfileStore(activity.applicationContext).activeProfile()
            // The key for sources that are not Xtream depends only on the active profile's id,
            // child flag and max age.
            return listOf("local", profile.id, profile.isChild, profile.maxAge).joinToString("|")
        }
        val store = SourceStore(activity.applicationContext)
        val prefs = store.xtreamContentPreferences(source.id)
        // Sorting makes the key independent of stored set order.
        val hiddenHash = store.hiddenCategories(source.id, kind).sorted().joinToString(",")
        val countryHash = prefs.selectedCountries.sorted().joinToString(",")
        val categoryHash = store.additionalCategories(source.id, kind).sorted().joinToString(",")
        return listOf(
            countryHash,
            prefs.hide24x7,
            prefs.hidePpv,
            prefs.hideAdult,
            prefs.showInternationalSport,
            prefs.showAllProviderCategories,
            prefs.maxAge,
            hiddenHash,
            categoryHash,
        ).joinToString("|")
    }

    private suspend fun loadXtreamKind(
        activity: AppCompatActivity,
        source: SourceProfile,
        kind: ContentKind,
        categoryLimit: Int? = null,
        allowDiskCache: Boolean = true,
    ): List<MediaEntry> = withContext(Dispatchers.IO) {
        // The qualified name targets the package-level function rather than this member.
        com.example.meintv.loadXtreamKind(activity, source, allowDiskCache, kind, categoryLimit)
    }

    internal fun itemMatchesSelectedCountries(item: MediaEntry, prefs: XtreamContentPreferences): Boolean {
        // An empty selection keeps every item.
        if (prefs.selectedCountries.isEmpty()) return true
        // Items without a usable group are never filtered out.
        val group = item.group?.trim()?.takeIf { it.isNotBlank() } ?: return true
        // With showInternationalSport, a sport group is kept even when its country is not
        // selected.
        if (prefs.showInternationalSport && XtreamCategoryClassifier.isSport(group)) return true
        // Groups with no country key are kept.
        val country = XtreamCategoryClassifier.countryKey(group) ?: return true
        return prefs.selectedCountries.contains(country)
    }

    /**
     * Data class equality lets source, kind and signature together act as the map key.
     */
    private data class CacheKey(val sourceId: String, val kind: ContentKind, val filterSignature: String)
    private data class CachedKind(val loadedAt: Long, val items: List<MediaEntry>)
}
