/*
 * Stores the resolution at the picked index, then calls onApplied before refresh. An index outside
 * modes makes modes[index] throw.
 */
package com.example.meintv

fun interface NormalResolutionSelected : (Int) -> Unit {

    override operator fun invoke(index: Int)
}

internal class NormalResolutionSelectedImpl(
    private val settings: AppSettings,
    private val modes: Array<AppSettings.Resolution>,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalResolutionSelected {
    override fun invoke(index: Int) {
                settings.resolution = modes[index]
                onApplied()
                refresh()
            }
}
