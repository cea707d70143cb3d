/*
 * Keeps candidate tiles on the current row whose center x lies more than edgeThreshold past the
 * current x in the given direction.
 */
package com.example.meintv

import android.view.View

internal class SameRowEdgeFilter(
    private val currentY: Int,
    private val rowTolerance: Int,
    private val direction: Int,
    private val currentX: Int,
    private val edgeThreshold: Int
) : (Triple<View, Int, Int>) -> Boolean {
    override fun invoke(candidate: Triple<View, Int, Int>): Boolean {
        val (_, candidateX, candidateY) = candidate
        // Rows match when the centers differ vertically by at most rowTolerance; for example,
        // currentY 300 with tolerance 40 accepts y from 260 to 340.
        if (Math.abs(candidateY - currentY) > rowTolerance) return false
        // A negative direction tests leftward and any other value tests rightward; with currentX
        // 500 and threshold 20, left needs x below 480.
        return if (direction < 0) {
            candidateX < currentX - edgeThreshold
        } else {
            candidateX > currentX + edgeThreshold
        }
    }
}
