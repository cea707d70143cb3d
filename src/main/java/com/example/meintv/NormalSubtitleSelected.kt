/*
 * Stores the subtitle mode at the picked index, then calls onApplied and refresh. The index is
 * read against modes, so it must come from a list built in the same order.
 */
package com.example.meintv

fun interface NormalSubtitleSelected : (Int) -> Unit {

    override operator fun invoke(index: Int)
}

internal class NormalSubtitleSelectedImpl(
    private val settings: AppSettings,
    private val modes: Array<AppSettings.SubtitleMode>,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalSubtitleSelected {
    override fun invoke(index: Int) {
                settings.subtitleMode = modes[index]
                onApplied()
                refresh()
            }
}
