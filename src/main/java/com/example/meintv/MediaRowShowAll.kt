package com.example.meintv

/**
 * Function object that just forwards to the given show-all callback.
 */
private class MediaRowShowAll(
    private val onShowAll: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onShowAll()
    }
}
