/*
 * Holds one saved playback state and derives a clamped percentage and whether resuming is
 * worthwhile.
 */
package com.example.meintv

import kotlin.math.roundToInt

data class PlaybackProgress(val positionMs: Long, val durationMs: Long, val completed: Boolean, val updatedAtMs: Long) {
  val percent: Int
    get() {
      if (completed) return 100
      if (durationMs <= 0L) return 0
      // For example, 30_000 of 120_000 ms gives 25.
      val value = (positionMs.coerceIn(0L, durationMs) * 100.0 / durationMs).roundToInt()
      return value.coerceIn(0, 100)
    }
  val canResume: Boolean get() = !completed && positionMs >= PlaybackProgressStore.MIN_RESUME_MS && durationMs > 0L
}
