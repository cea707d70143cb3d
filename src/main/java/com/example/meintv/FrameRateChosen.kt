/*
 * Stores the frame rate mode at the picked index, then calls onApplied and then refresh.
 */
package com.example.meintv

internal class FrameRateChosen(
    private val settings: AppSettings,
    private val values: Array<AppSettings.FrameRateMode>,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        settings.frameRateMode = values[which]
        onApplied()
        refresh()
    }
}
