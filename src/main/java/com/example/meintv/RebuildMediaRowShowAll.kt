package com.example.meintv

/**
 * Calls the show-all callback if one was given; a null callback does nothing.
 */
private class RebuildMediaRowShowAll(
    private val onShowAll: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        onShowAll?.invoke()
    }
}
