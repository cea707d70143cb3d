package com.example.meintv

internal fun prefetchArtworkUrl(entry: MediaEntry): String? {
    // Trimmed logo accepted only with an http or https scheme, case-insensitively; otherwise null.
    return entry.logo?.trim()?.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }
}
