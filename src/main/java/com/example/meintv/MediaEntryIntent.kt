/*
 * Carries a MediaEntry through Intent extras: put writes each field under a prefixed key, and get
 * reads the same keys back into a new entry. Both methods must use identical key names, or the
 * round trip loses that field.
 */
package com.example.meintv

import android.content.Intent

object MediaEntryIntent {
    private const val P = "media_"

    fun put(intent: Intent, item: MediaEntry): Intent = intent.apply {
        putExtra("${P}id", item.id)
        putExtra("${P}source_id", item.sourceId)
        putExtra("${P}name", item.name)
        // Stored by enum name so that get can rebuild it with valueOf.
        putExtra("${P}kind", item.kind.name)
        putExtra("${P}stream_url", item.streamUrl)
        putExtra("${P}logo", item.logo)
        putExtra("${P}group", item.group)
        putExtra("${P}tvg_id", item.tvgId)
        putExtra("${P}series_id", item.seriesId)
        putExtra("${P}container", item.containerExtension)
        putExtra("${P}description", item.description)
        putExtra("${P}secondary", item.secondaryText)
        putExtra("${P}catchup", item.catchupAvailable)
        putExtra("${P}catchup_days", item.catchupDays)
    }

    /**
     * Returns null when id, source id, name or a valid kind is missing; absent optional strings
     * come back null, and the catch-up flag and days default to false and 0.
     */
    fun get(intent: Intent): MediaEntry? {
        val id = intent.getStringExtra("${P}id") ?: return null
        val sourceId = intent.getStringExtra("${P}source_id") ?: return null
        val name = intent.getStringExtra("${P}name") ?: return null
        // A missing kind becomes an empty string, and an empty or unknown name makes valueOf
        // throw; runCatching turns both into null.
        val kind = runCatching { ContentKind.valueOf(intent.getStringExtra("${P}kind").orEmpty()) }.getOrNull() ?: return null
        return MediaEntry(
            id = id,
            sourceId = sourceId,
            name = name,
            kind = kind,
            streamUrl = intent.getStringExtra("${P}stream_url"),
            logo = intent.getStringExtra("${P}logo"),
            group = intent.getStringExtra("${P}group"),
            tvgId = intent.getStringExtra("${P}tvg_id"),
            seriesId = intent.getStringExtra("${P}series_id"),
            containerExtension = intent.getStringExtra("${P}container"),
            description = intent.getStringExtra("${P}description"),
            secondaryText = intent.getStringExtra("${P}secondary"),
            catchupAvailable = intent.getBooleanExtra("${P}catchup", false),
            catchupDays = intent.getIntExtra("${P}catchup_days", 0)
        )
    }
}
