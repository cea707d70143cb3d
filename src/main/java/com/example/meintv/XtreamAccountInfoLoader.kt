/*
 * Loads Xtream account info and turns any thrown failure into null.
 */
package com.example.meintv

internal fun loadXtreamAccountInfoSafely(source: SourceProfile): XtreamAccountInfo? {
    return runCatching {
        ContentRepository.loadXtreamAccountInfo(source)
    }.getOrNull()
}
