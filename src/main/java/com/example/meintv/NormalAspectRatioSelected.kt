/*
 * Stores the aspect mode at the picked index, then calls onApplied before refresh. An index
 * outside modes makes modes[index] throw.
 */
package com.example.meintv

fun interface NormalAspectRatioSelected : (Int) -> Unit {

    override operator fun invoke(index: Int)
}

internal class NormalAspectRatioSelectedImpl(
    private val settings: AppSettings,
    private val modes: Array<AppSettings.AspectMode>,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalAspectRatioSelected {
    override fun invoke(index: Int) {
                settings.aspectMode = modes[index]
                onApplied()
                refresh()
            }
}
