package com.example.meintv

/**
 * Uses the same stableKey as the metadata, favorite and recent lookups.
 */
private val selectMediaKey: (MediaEntry) -> String = { it.stableKey() }
