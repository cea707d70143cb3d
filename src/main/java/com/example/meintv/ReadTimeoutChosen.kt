/*
 * Stores the milliseconds at the picked index as the read timeout, then calls onApplied and
 * refresh.
 */
package com.example.meintv

internal class ReadTimeoutChosen(
    private val settings: AppSettings,
    private val values: IntArray,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        settings.readTimeoutMs = values[which]
        onApplied()
        refresh()
    }
}
