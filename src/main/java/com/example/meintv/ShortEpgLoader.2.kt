package com.example.meintv

/**
 * Wraps one short-EPG request for a single entry of one source.
 */
class ShortEpgLoader(
    private val source: SourceProfile,
    private val item: MediaEntry,
) {
    /**
     * LiveEpgRefresher calls this inside withContext(Dispatchers.IO).
     */
    fun load(): List<Program> {
        return ContentRepository.loadShortEpg(source, item, 10)
    }
}
