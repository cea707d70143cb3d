package com.example.meintv

/**
 * Binds one entry to an open callback and passes that entry to it when invoked.
 */
internal class MediaRowTileOpen(
    private val onOpen: (MediaEntry) -> Unit,
    private val item: MediaEntry
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
