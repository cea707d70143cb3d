/*
 * Stores the buffer profile at the picked index, then calls onApplied before refresh. An index
 * outside modes makes modes[index] throw.
 */
package com.example.meintv

fun interface NormalBufferSelected : (Int) -> Unit {

    override operator fun invoke(index: Int)
}

internal class NormalBufferSelectedImpl(
    private val settings: AppSettings,
    private val modes: Array<AppSettings.BufferProfile>,
    private val onApplied: () -> Unit,
    private val refresh: () -> Unit
) : NormalBufferSelected {
    override fun invoke(index: Int) {
                settings.bufferProfile = modes[index]
                onApplied()
                refresh()
            }
}
