/*
 * Stores the milliseconds at the picked index as the connect timeout, then calls onApplied and
 * then refresh.
 */
package com.example.meintv

internal class ConnectTimeoutChosen(
    private val settings: AppSettings,
    private val values: IntArray,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        settings.connectTimeoutMs = values[which]
        onApplied()
        refresh()
    }
}
