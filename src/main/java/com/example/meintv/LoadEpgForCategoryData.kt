/*
 * Loads EPG programs from the given URL, limited to the wanted channel set, through EpgRepository.
 */
package com.example.meintv

internal suspend fun loadEpgForCategoryData(url: String, wanted: Set<String>): Map<String, List<Program>> {
    return EpgRepository.load(url = url, wantedChannels = wanted)
}
