package com.example.meintv

/**
 * Accepts an entry and discards it, so invoking it has no effect.
 */
private object NoSourceEntryIgnoreFirst : (MediaEntry) -> Unit {
    override fun invoke(entry: MediaEntry) {}
}
