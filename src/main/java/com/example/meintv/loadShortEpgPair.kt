/*
 * Pairs an entry with its short EPG, and any load failure becomes an empty program list.
 */
package com.example.meintv

internal suspend fun loadShortEpgPair(entry: MediaEntry, source: SourceProfile): Pair<MediaEntry, List<Program>> {
    val programs = runCatching { ContentRepository.loadShortEpg(source, entry, 10) }.getOrDefault(emptyList())
    return entry to programs
}
