package com.example.meintv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SeriesAutoplayTest {
    @Test
    fun everyThirdAutoplayedEpisodeAsks() {
        var completed = 0
        val asked = (1..6).map {
            completed = SeriesAutoplay.completedCount(completed)
            SeriesAutoplay.needsConfirmation(completed).also { ask -> if (ask) completed = 0 }
        }
        assertEquals(listOf(false, false, true, false, false, true), asked)
        assertFalse(SeriesAutoplay.needsConfirmation(SeriesAutoplay.completedCount(-1)))
        assertTrue(SeriesAutoplay.needsConfirmation(SeriesAutoplay.completedCount(7)))
    }
}
