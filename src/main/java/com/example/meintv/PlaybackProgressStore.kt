/*
 * Persists per-item playback progress in a profile-scoped SharedPreferences file. Each item gets
 * four entries under a SHA-256 key. Saves either clear the record, store partial progress or mark
 * the item completed. Reads rebuild a PlaybackProgress and return a resume offset only when it
 * qualifies.
 */
package com.example.meintv

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class PlaybackProgressStore(context: Context) {
  private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(ProfileStore(context).scopedPrefsName(PREFS_NAME), Context.MODE_PRIVATE)

  fun get(item: MediaEntry): PlaybackProgress? = getByKey(keyFor(item))

  fun getByUrl(url: String): PlaybackProgress? = getByKey(keyForUrl(url))

  fun getByKey(key: String): PlaybackProgress? {
    // The duration entry marks that a record exists, and saveByKey always writes it together with
    // the other three.
    if (!prefs.contains("${key}_duration")) return null
    return PlaybackProgress(prefs.getLong("${key}_position", 0L), prefs.getLong("${key}_duration", 0L), prefs.getBoolean("${key}_completed", false), prefs.getLong("${key}_updated", 0L))
  }

  fun resumePosition(item: MediaEntry): Long = resumePositionByKey(keyFor(item))

  fun resumePositionByUrl(url: String): Long = resumePositionByKey(keyForUrl(url))

  fun resumePositionByKey(key: String): Long {
    val saved = getByKey(key) ?: return 0L
    return if (saved.canResume) saved.positionMs else 0L
  }

  fun save(item: MediaEntry, positionMs: Long, durationMs: Long) = saveByKey(keyFor(item), positionMs, durationMs)

  fun saveByUrl(url: String, positionMs: Long, durationMs: Long) = saveByKey(keyForUrl(url), positionMs, durationMs)

  fun saveByKey(key: String, positionMs: Long, durationMs: Long) {
    // Non-positive durations are ignored, so playback of unknown length leaves any existing record
    // untouched.
    if (key.isBlank() || durationMs <= 0L) return
    val safeDuration = durationMs.coerceAtLeast(1L)
    val safePosition = positionMs.coerceIn(0L, safeDuration)
    // Long enough items watched almost to the end count as completed
    val completed = safeDuration >= MIN_DURATION_FOR_COMPLETION_MS && safePosition.toDouble() / safeDuration.toDouble() >= COMPLETED_RATIO
    // Positions under 15 s erase the record, so the item shows no progress at all.
    if (!completed && safePosition < MIN_RESUME_MS) {
      clearByKey(key)
      return
    }
    prefs.edit()
      .putLong("${key}_position", if (completed) safeDuration else safePosition)
      .putLong("${key}_duration", safeDuration)
      .putBoolean("${key}_completed", completed)
      .putLong("${key}_updated", System.currentTimeMillis())
      .apply()
  }

  fun clear(item: MediaEntry) = clearByKey(keyFor(item))

  fun clearByKey(key: String) {
    prefs.edit()
      .remove("${key}_position")
      .remove("${key}_duration")
      .remove("${key}_completed")
      .remove("${key}_updated")
      .apply()
  }

  fun clearAll() {
    // Removes every record in this preferences file, not just one item.
    prefs.edit().clear().apply()
  }

  companion object {
    const val MIN_RESUME_MS: Long = 15_000L
    private const val PREFS_NAME = "meintv_playback_progress"
    internal const val COMPLETED_RATIO = 0.95
    private const val MIN_DURATION_FOR_COMPLETION_MS = 60_000L

    /**
     * Falls back to stableKey only when streamUrl is null or blank, so an item and keyForUrl on
     * the same URL share one key.
     */
    fun keyFor(item: MediaEntry): String = hash(item.streamUrl?.takeIf { it.isNotBlank() } ?: item.stableKey())

    fun keyForUrl(url: String): String = hash(url)

    fun formatPosition(positionMs: Long): String {
      val totalSeconds = (positionMs.coerceAtLeast(0L) / 1000L)
      val hours = totalSeconds / 3600L
      val minutes = (totalSeconds % 3600L) / 60L
      val seconds = totalSeconds % 60L
      // For example, 3_725_000 ms gives 1:02:05 and 65_000 ms gives 1:05.
      return if (hours > 0L) String.format("%d:%02d:%02d", hours, minutes, seconds) else String.format("%d:%02d", minutes, seconds)
    }

    // Hex-encoded SHA-256 of the value
    private fun hash(value: String): String {
      val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
      return digest.joinToString("") { "%02x".format(it) }
    }
  }
}
