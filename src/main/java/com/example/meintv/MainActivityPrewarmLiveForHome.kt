/*
 * Fills the live-channel state that the home screen needs before it is shown. Xtream sources find
 * their live categories in memory, then on disk, then from the network. One category is then
 * picked, and its items are loaded from cache or network into categoryCache. Other sources load
 * the whole live list from a per-kind disk cache or fetch it. After each suspension the source id
 * is checked against sourceStore.current(), so a source switch drops the results.
 */
package com.example.meintv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.prewarmLiveForHome(source: SourceProfile) {
    if (source.isXtream) {
        var categories = remoteCategories[ContentKind.LIVE].orEmpty()
        if (categories.isEmpty()) {
            categories = withContext(Dispatchers.IO) { readDiskCategories(source, ContentKind.LIVE) }?.categories.orEmpty()
            // This check comes after the disk read because the user may have switched sources
            // while it was suspended.
            if (sourceStore.current()?.id != source.id) return
            if (categories.isNotEmpty()) {
                remoteCategories[ContentKind.LIVE] = categories
            }
        }
        if (categories.isEmpty()) {
            // The wait and the re-check of remoteCategories let another loader fill the categories
            // first, so the network is not called twice. Leaving home also ends the prewarm here.
            delay(300)
            if (!isHomeVisible || sourceStore.current()?.id != source.id ||
                remoteCategories[ContentKind.LIVE].orEmpty().isNotEmpty()
            ) {
                return
            }
            // A failed network call becomes an empty list, and the next check then ends the
            // prewarm quietly.
            categories = runCatching {
                withContext(Dispatchers.IO) { loadRemoteCategories(source, ContentKind.LIVE) }
            }.getOrDefault(emptyList())
            if (categories.isEmpty() || sourceStore.current()?.id != source.id) return
            remoteCategories[ContentKind.LIVE] = categories
            withContext(Dispatchers.IO) { storeCategories(this@prewarmLiveForHome, source, ContentKind.LIVE, categories) }
        }

        val visibleCategories = visibleRemoteCategories(source, ContentKind.LIVE)
        if (visibleCategories.isEmpty()) return
        val selectedCategoryId = sourceStore.selectedCategoryId(source.id, ContentKind.LIVE)
        // The pick goes in this order: the category already selected in memory if it is still
        // visible, then the stored id unless it is the favorites pseudo-category, then the first
        // visible category.
        val selectedCategory = selectedRemoteCategory[ContentKind.LIVE]?.let { current ->
            visibleCategories.firstOrNull { it.id == current.id }
        } ?: visibleCategories.firstOrNull { it.id == selectedCategoryId && selectedCategoryId != "__favorites__" }
            ?: visibleCategories.first()
        selectedRemoteCategory[ContentKind.LIVE] = selectedCategory

        val key = categoryKey(source, ContentKind.LIVE, selectedCategory)
        // A cached key means the items are already loaded, so the selection is the only change.
        if (categoryCache.containsKey(key)) return
        var result = withContext(Dispatchers.IO) { readCachedCategory(source, ContentKind.LIVE, selectedCategory) }
            ?.let { LoadResult(it.items, it.epgUrl) }
        if (result == null && isHomeVisible && sourceStore.current()?.id == source.id) {
            delay(180)
            if (isHomeVisible && sourceStore.current()?.id == source.id && !categoryCache.containsKey(key)) {
                result = runCatching {
                    withContext(Dispatchers.IO) { loadCategoryResult(source, ContentKind.LIVE, selectedCategory) }
                }.getOrNull()
                result?.let { withContext(Dispatchers.IO) { writeRemoteCategory(source, ContentKind.LIVE, selectedCategory, it) } }
            }
        }
        result?.let {
            if (sourceStore.current()?.id == source.id) {
                categoryCache[key] = it.items
                SessionCache.liveChannels = it.items
                // The previous EPG URL is kept when the result has none. The source's configured
                // URL, or the one derived for Xtream, is used only when both are absent.
                effectiveEpgUrl = it.epgUrl ?: effectiveEpgUrl ?: source.epgUrl.ifBlank {
                    ContentRepository.xtreamEpgUrl(source)
                }
            }
        }
        return
    }

    // Non-Xtream sources keep their live items per kind rather than per category, so any list
    // already loaded ends the prewarm.
    if (localSourceItems[ContentKind.LIVE].orEmpty().isNotEmpty()) return
    var result = withContext(Dispatchers.IO) { readLocalKindCache(source, ContentKind.LIVE) }
        ?.let { LoadResult(it.items, it.epgUrl) }
    if (result == null && isHomeVisible && sourceStore.current()?.id == source.id) {
        delay(300)
        if (isHomeVisible && sourceStore.current()?.id == source.id) {
            result = runCatching {
                withContext(Dispatchers.IO) { fetchLocalKind(source, ContentKind.LIVE) }
            }.getOrNull()
            result?.let { withContext(Dispatchers.IO) { writeLocalKindCache(source, ContentKind.LIVE, it) } }
        }
    }
    result?.let {
        if (sourceStore.current()?.id == source.id) {
            localSourceItems[ContentKind.LIVE] = it.items
            SessionCache.liveChannels = it.items
            // Unlike the Xtream path, this line replaces the EPG URL even when the result has
            // none.
            effectiveEpgUrl = it.epgUrl
        }
    }
}
