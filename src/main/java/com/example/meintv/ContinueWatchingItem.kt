/*
 * Carries one resume row's display text and progress, plus either a movie or a series resume with
 * episode neighbour flags.
 */
package com.example.meintv

data class ContinueWatchingItem(
    val title: String,
    val subtitle: String,
    val logo: String?,
    val progressPercent: Int,
    val updatedAtMs: Long,
    val movie: MediaEntry? = null,
    val seriesResume: SeriesResume? = null,
    val episode: Episode? = null,
    val hasPreviousEpisode: Boolean = false,
    val hasNextEpisode: Boolean = false
)
