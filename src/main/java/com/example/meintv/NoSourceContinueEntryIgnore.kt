package com.example.meintv

/**
 * Entry callback that does nothing with the entry it receives.
 */
internal object NoSourceContinueEntryIgnore : (MediaEntry) -> Unit {
    override fun invoke(entry: MediaEntry) {}
}
