/*
 * Holds one saved reminder for a program, its owning profile and how many minutes before the start
 * to alert.
 */
package com.example.meintv

data class ProgramReminder(
    val id: String,
    val sourceId: String,
    val channelId: String,
    val channelName: String,
    val programTitle: String,
    val startMs: Long,
    val stopMs: Long,
    val minutesBefore: Int = 5,
    val profileId: String = "default"
)
