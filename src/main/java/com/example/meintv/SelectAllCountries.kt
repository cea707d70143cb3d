/*
 * Resets the country selection by clearing the shared mutable set. It then redraws each option's
 * button and the selection summary from that emptied set.
 */
package com.example.meintv

import android.widget.Button
import android.widget.TextView

internal class SelectAllCountries(
    private val selected: MutableSet<String>,
    private val options: List<XtreamCountryOption>,
    private val countryButtons: LinkedHashMap<String, Button>,
    private val activity: MainActivity,
    private val selectionInfo: TextView
) : () -> Unit {
    override fun invoke() {
            // An empty selection means all countries
            selected.clear()
            // The redraws run after the clear, so each one reads the emptied selection.
            options.forEach { option ->
                refreshCountryButton(countryButtons, selected, activity, option)
            }
            refreshSelectionInfo(selectionInfo, selected, activity)
    }
}
