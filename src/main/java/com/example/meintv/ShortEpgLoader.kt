package com.example.meintv

/**
 * Repository exceptions reach the caller unchanged, because nothing is caught here.
 */
private fun loadShortEpgPrograms(source: SourceProfile, channel: MediaEntry): List<Program> {
    return ContentRepository.loadShortEpg(source, channel, 10)
}
