/*
 * Takes an entry's stable key, the key the other helpers use.
 */
package com.example.meintv

internal val selectMediaKey: (MediaEntry) -> String = { it.stableKey() }
