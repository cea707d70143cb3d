/*
 * Holds one guide entry for a channel: times, title, description and catch-up data.
 */
package com.example.meintv

data class Program(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String = "",
    val catchupStart: String? = null,
    val catchupAvailable: Boolean = false
)
