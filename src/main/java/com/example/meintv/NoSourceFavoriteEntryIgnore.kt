package com.example.meintv

/**
 * Like NoSourceContinueEntryIgnore, it accepts the entry and drops it.
 */
internal object NoSourceFavoriteEntryIgnore : (MediaEntry) -> Unit {
    override fun invoke(entry: MediaEntry) {}
}
