/*
 * Moves focus when invoked as a plain function: the history row receives focus if focusHistory
 * reports success, otherwise the chip of the currently selected filter does.
 */
package com.example.meintv

import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.example.meintv.GlobalSearchDialog.SearchFilter
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

internal class FocusChipOrHistory(
    private val chipButtons: LinkedHashMap<SearchFilter, Button>,
    private val selectedFilter: Ref.ObjectRef<SearchFilter>,
    private val historyScroller: HorizontalScrollView,
    private val historyRow: LinearLayout
) : () -> Unit {
    override fun invoke() {
        val hasHistory = focusHistory(historyScroller, historyRow)
        if (!hasHistory) {
            // The filter is read from the shared ref at call time, so a selection changed after
            // construction is honored.
            chipButtons[selectedFilter.element]?.requestFocus()
        }
    }
}
