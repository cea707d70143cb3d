package com.example.meintv

/** Counts consecutive autoplayed episodes; every third one needs confirmation. */
object SeriesAutoplay {
    /**
     * The result is always 1 to 3: 2 gives 3, 7 gives 3, -1 gives 1.
     */
    fun completedCount(previous: Int): Int =
        previous.coerceIn(0, 2) + 1

    fun needsConfirmation(completed: Int): Boolean =
        completed >= 3
}
