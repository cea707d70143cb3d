/*
 * Fills a RecyclerView with one row per episode for a single source. Each row shows a
 * season/episode label, an optional info line, a watch or download progress bar, and a download
 * button whose symbol and accessibility text follow the episode's offline state. Callers replace
 * the list with submit and call refreshProgress to redraw rows after progress changes. Every bind
 * reads playback and offline records fresh from their stores instead of caching them. Taps go to
 * the onPlay and onDownload callbacks.
 */
package com.example.meintv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * sourceId is paired with each episode's id to find that episode's offline download record.
 */
class EpisodeAdapter(
    private val sourceId: String,
    private val onPlay: (Episode) -> Unit,
    private val onDownload: (Episode) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.Holder>() {
    /**
     * Sole backing list; submit replaces its whole contents.
     */
    private val items = mutableListOf<Episode>()
    fun submit(values: List<Episode>) {
        items.clear()
        items.addAll(values)
        // No diff is computed, so every row is redrawn.
        notifyDataSetChanged()
    }
    /**
     * The list is unchanged; rebinding every row makes onBindViewHolder query the progress and
     * offline stores again.
     */
    fun refreshProgress() {
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        return Holder(view)
    }
    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val episode = items[position]
        val context = holder.itemView.context
        // Season 1, episode 5, titled "Pilot" gives "S01E05  Pilot"; padStart only adds zeros, so
        // 100 stays "100".
        holder.title.text = "S${episode.season.toString().padStart(2, '0')}E${episode.episodeNumber.toString().padStart(2, '0')}  ${episode.title}"
        holder.subtitle.text = episode.info
        // A blank info line is removed from layout rather than left as an empty gap.
        holder.subtitle.visibility = if (episode.info.isBlank()) View.GONE else View.VISIBLE
        val progress = PlaybackProgressStore(context).getByUrl(episode.streamUrl)
        val offline = OfflineDownloadStore(context).findByMedia(sourceId, episode.id)
        // Branch order sets priority: finished beats resumable, which beats an active download.
        // The else branch hides both views, so a recycled row does not keep another episode's
        // progress.
        when {
            progress?.completed == true -> {
                holder.progressText.text = UiText.detail(context, "✓ Gesehen", "✓ Watched")
                holder.progressText.visibility = View.VISIBLE
                holder.progress.progress = 100
                holder.progress.visibility = View.VISIBLE
            }
            progress?.canResume == true -> {
                holder.progressText.text = UiText.detail(
                    context,
                    "▶ Fortsetzen bei " + PlaybackProgressStore.formatPosition(progress.positionMs),
                    "▶ Resume at " + PlaybackProgressStore.formatPosition(progress.positionMs)
                )
                holder.progressText.visibility = View.VISIBLE
                holder.progress.progress = progress.percent
                holder.progress.visibility = View.VISIBLE
            }
            // Download percent is shown only once totalBytes is known; otherwise there is nothing
            // to divide by.
            offline?.state == OfflineDownloadState.DOWNLOADING && offline.totalBytes > 0L -> {
                holder.progressText.text = "⬇ Download ${offline.percent}%"
                holder.progressText.visibility = View.VISIBLE
                holder.progress.progress = offline.percent
                holder.progress.visibility = View.VISIBLE
            }
            else -> {
                holder.progressText.visibility = View.GONE
                holder.progress.visibility = View.GONE
            }
        }
        // The when covers every state plus null, so a new OfflineDownloadState value requires a
        // new branch here and below.
        holder.download.text = when (offline?.state) {
            OfflineDownloadState.COMPLETED -> "✓"
            OfflineDownloadState.DOWNLOADING -> if (offline.totalBytes > 0L) "${offline.percent}%" else "…"
            OfflineDownloadState.QUEUED -> "…"
            OfflineDownloadState.PAUSED -> "▶"
            OfflineDownloadState.FAILED -> "↻"
            null -> "⬇"
        }
        holder.download.contentDescription = when (offline?.state) {
            OfflineDownloadState.COMPLETED -> UiText.detail(context, "Offline verfügbar", "Available offline")
            OfflineDownloadState.DOWNLOADING, OfflineDownloadState.QUEUED -> UiText.detail(context, "Download läuft", "Downloading")
            OfflineDownloadState.PAUSED -> UiText.detail(context, "Download fortsetzen", "Resume download")
            OfflineDownloadState.FAILED -> UiText.detail(context, "Download erneut versuchen", "Retry download")
            null -> UiText.detail(context, "Folge herunterladen", "Download episode")
        }
        // Listeners are set on every bind so a recycled holder reports its current episode, not an
        // earlier one.
        holder.download.setOnClickListener { onDownload(episode) }
        holder.itemView.setOnClickListener { onPlay(episode) }
        // On focus, progress is read again so a resume point saved since the last bind appears.
        // This only adds or updates the resume display; it never hides it.
        holder.itemView.setOnFocusChangeListener { _, focused ->
            if (focused) {
                val updated = PlaybackProgressStore(context).getByUrl(episode.streamUrl)
                if (updated?.canResume == true) {
                    holder.progressText.text = UiText.detail(
                        context,
                        "▶ Fortsetzen bei " + PlaybackProgressStore.formatPosition(updated.positionMs),
                        "▶ Resume at " + PlaybackProgressStore.formatPosition(updated.positionMs)
                    )
                    holder.progressText.visibility = View.VISIBLE
                    holder.progress.progress = updated.percent
                    holder.progress.visibility = View.VISIBLE
                }
            }
        }
    }
    /**
     * Looks up each child view once per holder, so binds do not search the layout again.
     */
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.episodeTitle)
        val subtitle: TextView = view.findViewById(R.id.episodeSubtitle)
        val download: Button = view.findViewById(R.id.episodeDownloadButton)
        val progressText: TextView = view.findViewById(R.id.episodeProgressText)
        val progress: ProgressBar = view.findViewById(R.id.episodeProgress)
    }
}
