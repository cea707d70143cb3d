package com.example.meintv

/**
 * Function object that just forwards to the given clear callback.
 */
private class MediaRowClear(
    private val onClear: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onClear()
    }
}
