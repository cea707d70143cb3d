/*
 * Keeps candidates whose center y lies more than threshold above or below the current y, ignoring
 * x.
 */
package com.example.meintv

import android.view.View

internal class VerticalEdgeFilter(
    private val direction: Int,
    private val currentY: Int,
    private val threshold: Int
) : (Triple<View, Int, Int>) -> Boolean {
    override fun invoke(candidate: Triple<View, Int, Int>): Boolean {
        val candidateY = candidate.third
        // A negative direction means up: with currentY 400 and threshold 10, y under 390 passes;
        // otherwise y must exceed 410.
        return if (direction < 0) candidateY < currentY - threshold else candidateY > currentY + threshold
    }
}
