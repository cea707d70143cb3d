/*
 * Holds one series' resume point, as saved and loaded by SeriesProgressStore.
 */
package com.example.meintv

data class SeriesResume(
    val sourceId: String,
    val seriesId: String,
    val seriesName: String,
    val seriesLogo: String?,
    val episodeId: String,
    val episodeTitle: String,
    val season: Int,
    val episodeNumber: Int,
    val containerExtension: String,
    val updatedAtMs: Long
) {
    /**
     * Zero-pads season and episode to two digits. For example, season 3, episode 7 gives S03E07.
     */
    val episodeLabel: String
        get() = "S${season.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
}
