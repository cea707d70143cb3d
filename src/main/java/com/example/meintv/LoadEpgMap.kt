package com.example.meintv

/** Loads the EPG programs for the tvg ids of the given live entries from the source's EPG URL. */
internal fun loadEpgMap(
    live: List<MediaEntry>,
    source: SourceProfile
): Map<String, List<Program>> {
    // Blank and null tvg ids are dropped and duplicates merged, so each id is requested once. No
    // ids means no EPG request at all.
    val ids = live.mapNotNull { it.tvgId?.takeIf(String::isNotBlank) }.toSet()
    if (ids.isEmpty()) return emptyMap()
    // A blank configured URL falls back to the Xtream-derived one. A failure deriving it, or
    // loading, yields an empty map instead of throwing.
    val epgUrl = source.epgUrl.takeIf { it.isNotBlank() }
        ?: if (source.isXtream) runCatching { ContentRepository.xtreamEpgUrl(source) }.getOrNull() else null
    if (epgUrl.isNullOrBlank()) return emptyMap()
    return runCatching { EpgRepository.load(epgUrl, ids) }.getOrDefault(emptyMap())
}
