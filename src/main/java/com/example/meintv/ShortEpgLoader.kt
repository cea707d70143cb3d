/*
 * The private function and the class both call ContentRepository.loadShortEpg with 10. The class
 * keeps the source and channel for later load calls.
 */
package com.example.meintv

private fun loadShortEpgPrograms(source: SourceProfile, channel: MediaEntry): List<Program> {
    return ContentRepository.loadShortEpg(source, channel, 10)
}

class ShortEpgLoader(
    private val source: SourceProfile,
    private val item: MediaEntry,
) {
    fun load(): List<Program> {
        return ContentRepository.loadShortEpg(source, item, 10)
    }
}
