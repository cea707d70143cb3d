/*
 * Pairs a view with its homeTileCenter coordinates so that VerticalEdgeFilter can read y from
 * third.
 */
package com.example.meintv

import android.view.View

internal object VerticalCenterMapper : (View) -> Triple<View, Int, Int> {
    override fun invoke(view: View): Triple<View, Int, Int> {
        val center = homeTileCenter(view)
        return Triple(view, center.first, center.second)
    }
}
