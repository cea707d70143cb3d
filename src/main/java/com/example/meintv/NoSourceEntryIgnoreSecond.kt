package com.example.meintv

/**
 * Like the first ignore handler, it accepts the entry and drops it.
 */
internal object NoSourceEntryIgnoreSecond : (MediaEntry) -> Unit {
    override fun invoke(entry: MediaEntry) {}
}
