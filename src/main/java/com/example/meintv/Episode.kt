/*
 * Holds one episode's title, season, number and stream details.
 */
package com.example.meintv

data class Episode(val id: String, val title: String, val season: Int, val episodeNumber: Int, val streamUrl: String, val containerExtension: String = "mp4", val info: String = "")
