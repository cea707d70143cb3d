/*
 * Excludes the current view by reference (!==), so only other tiles remain candidates.
 */
package com.example.meintv

import android.view.View

internal class VerticalNotCurrent(private val current: View) : (View) -> Boolean {
    override fun invoke(view: View): Boolean = view !== current
}
