/*
 * Looks up metadata for candidate entries in parallel batches of four and stores each non-null
 * result in the activity's metadata map under the entry's stable key. It then rewrites the status
 * line with movie, series and enriched counts and renders again.
 */
package com.example.meintv

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Im Hintergrund anreichern, dann erneut rendern.
internal suspend fun DiscoveryActivity.fillMetadataRows(candidates: List<MediaEntry>) {
    // Each coroutineScope waits for its whole batch before the next batch starts, so at most four
    // lookups run at once. For example, 10 candidates run as batches of 4, 4 and 2.
    for (batch in candidates.chunked(4)) {
        coroutineScope {
            batch.map { item ->
                async {
                    val key = item.stableKey()
                    val value = when (item.kind) {
                        ContentKind.SERIES -> TmdbMetadataService.metadata(this@fillMetadataRows, item)
                        ContentKind.VOD -> TmdbMetadataService.metadata(this@fillMetadataRows, item)
                        // Live entries are never looked up, so they never gain metadata here.
                        ContentKind.LIVE -> null
                    }
                    // A null result is skipped, which leaves any earlier value for that key in
                    // place.
                    if (value != null) metadata[key] = value
                }
            }.awaitAll()
        }
    }
    // The placeholders are filled in after the language is chosen. %4 counts every stored entry,
    // not only the ones fetched in this call.
    status.text = UiText.detail(
        this,
        "%1 Filme • %2 Serien • %3 • %4 Titel angereichert",
        "%1 movies • %2 series • %3 • %4 titles enriched"
    )
        .replace("%1", movies.size.toString())
        .replace("%2", series.size.toString())
        .replace("%3", activeCountryFilterLabel())
        .replace("%4", metadata.size.toString())
    render()
}
