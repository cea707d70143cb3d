/*
 * A RecyclerView adapter that shows live channels, movies and series as focusable cards for D-pad
 * navigation, and reports opening, focusing, favoriting and row movement to the host through
 * constructor callbacks. submit() replaces the private items list and picks the cheapest change
 * notification, and every bind reads that list. onBindViewHolder fills each card from the item,
 * from EpgCache for live channels and from PlaybackProgressStore, PlaybackSession and
 * OfflineDownloadStore for movies. It also installs the focus and key listeners that pass focus
 * from the card body to the favorite button and then to the download button. The download button
 * goes through downloadMovie, which acts on the stored download state. startMoviePreview attaches
 * the shared PlaybackSession player to the activity's preview view and redraws the movie's row
 * afterwards.
 */
package com.example.meintv

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaAdapter(
    private val onOpen: (MediaEntry) -> Unit,
    private val isFavorite: (MediaEntry) -> Boolean,
    private val isPlaying: (MediaEntry) -> Boolean = { false },
    private val onFavorite: (MediaEntry) -> Unit,
    private val onFocus: (MediaEntry) -> Unit,
    private val usePremiumMovieCards: () -> Boolean = { false },
    private val usePremiumSeriesCards: () -> Boolean = { true },
    private val onLeft: () -> Unit = {},
    private val onRightEdge: () -> Unit = {},
    private val onVertical: (Int, Int, Int) -> Unit = { _, _, _ -> }
) : RecyclerView.Adapter<MediaAdapter.Holder>() {
    // Backing list for every position-based lookup. It is changed only inside submit(), and each
    // change there is followed by its notify call.
    private val items = mutableListOf<MediaEntry>()
    // Formats EPG start times as hour:minute in the default locale.
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Picks the lightest notification that still matches the new list: none when nothing changed,
    // a bulk insert into an empty list, a bulk remove for an empty result, per-range changes when
    // the keys keep their order, a full reset when no key survives, and DiffUtil otherwise.
    fun submit(newItems: List<MediaEntry>) {
        // Both lists are copied first, so the diff compares fixed snapshots while items is being
        // rewritten below.
        val old = items.toList()
        val new = newItems.toList()
        if (old == new) return

        if (old.isEmpty()) {
            items.addAll(new)
            if (new.isNotEmpty()) notifyItemRangeInserted(0, new.size)
            return
        }

        if (new.isEmpty()) {
            val oldSize = items.size
            items.clear()
            notifyItemRangeRemoved(0, oldSize)
            return
        }

        // Keys are compared position by position. For example, [A,B] replaced by [A',B] keeps the
        // same keys, so only content changes are reported.
        val same = old.size == new.size && old.indices.all { old[it].stableKey() == new[it].stableKey() }
        if (same) {
            items.clear()
            items.addAll(new)
            dispatchChangedRanges(old, new)
            return
        }

        // Builds a hash set of the old keys so the overlap check costs one pass over each list
        // instead of a nested scan.
        val hasStableOverlap = old.asSequence().map { it.stableKey() }.toHashSet().let { keys ->
            new.any { keys.contains(it.stableKey()) }
        }
        if (!hasStableOverlap) {
            items.clear()
            items.addAll(new)
            notifyDataSetChanged()
            return
        }

        // Rows are matched by stableKey and their contents by full equality. Passing false turns
        // off move detection, so a reordered row shows up as a remove plus an insert.
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = old.size
            override fun getNewListSize(): Int = new.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                old[oldItemPosition].stableKey() == new[newItemPosition].stableKey()
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                old[oldItemPosition] == new[newItemPosition]
        }, false)
        // The backing list must hold the new data before dispatchUpdatesTo, because the resulting
        // notifications can rebind rows right away.
        items.clear()
        items.addAll(new)
        result.dispatchUpdatesTo(this)
    }

    // Reports runs of changed positions as contiguous ranges. It assumes old and new have the same
    // size, which submit() has already checked.
    private fun dispatchChangedRanges(old: List<MediaEntry>, new: List<MediaEntry>) {
        var changedStart = -1
        // The range runs to new.size inclusive. That extra index counts as unchanged, which closes
        // a run reaching the end. Example: with old [a,b,c] and new [a,B,C], a run opens at 1, and
        // index 3 emits notifyItemRangeChanged(1, 2).
        for (index in 0..new.size) {
            val changed = index < new.size && old[index] != new[index]
            if (changed && changedStart < 0) {
                changedStart = index
            } else if (!changed && changedStart >= 0) {
                notifyItemRangeChanged(changedStart, index - changedStart)
                changedStart = -1
            }
        }
    }

    // Rebinds every row, because the playing marker from isPlaying can move between any two rows.
    fun refreshPlaybackState() {
        notifyDataSetChanged()
    }

    // Returns null for a position outside the list instead of throwing.
    fun itemAt(position: Int): MediaEntry? = items.getOrNull(position)

    // Finds the first row whose id equals itemId. A null or blank id, or no match, gives -1.
    fun indexOfItemId(itemId: String?): Int {
        if (itemId.isNullOrBlank()) return -1
        items.forEachIndexed { index, item ->
            if (item.id == itemId) return index
        }
        return -1
    }

    // The card-style callbacks are read on each call, so a changed preference shows only when rows
    // are created again.
    override fun getItemViewType(position: Int): Int {
        return when (items[position].kind) {
            ContentKind.VOD -> if (usePremiumMovieCards()) VIEW_MOVIE_CARD else VIEW_MOVIE
            ContentKind.SERIES -> if (usePremiumSeriesCards()) VIEW_SERIES else VIEW_DEFAULT
            else -> VIEW_DEFAULT
        }
    }

    // Each view type inflates its own layout. Any unknown type falls back to the generic media
    // row.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = when (viewType) {
            VIEW_MOVIE -> R.layout.item_movie
            VIEW_MOVIE_CARD -> R.layout.item_movie_card
            VIEW_SERIES -> R.layout.item_series_card
            else -> R.layout.item_media
        }
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun getItemCount() = items.size

    // Fills one card and installs its listeners. The listeners capture this item, but they read
    // the row position at event time, because the row may have moved since it was bound.
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // The playing marker applies only to live channels. Movies and series never get the bold
        // arrow prefix.
        val playing = item.kind == ContentKind.LIVE && isPlaying(item)
        holder.name.text = if (playing) "▶  ${item.name}" else item.name
        holder.name.setTypeface(null, if (playing) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        // The subtitle comes from secondaryText, then group, then a fixed label for the content
        // kind.
        val subtitle = item.secondaryText ?: item.group ?: when (item.kind) {
            ContentKind.LIVE -> "Live TV"
            ContentKind.VOD -> UiText.detail(holder.itemView.context, "Film", "Movie")
            ContentKind.SERIES -> UiText.detail(holder.itemView.context, "Serie", "Series")
        }
        holder.group.text = if (playing) UiText.detail(holder.itemView.context, "LÄUFT", "PLAYING") + "  ·  " + subtitle else subtitle
        holder.itemView.contentDescription = if (playing) "${item.name}, läuft gerade" else item.name
        // The logo is loaded into the ImageView with crossfade off, so a recycled card does not
        // fade from the previous item's image.
        Coil.imageLoader(holder.logo.context).enqueue(
            ImageRequest.Builder(holder.logo.context).data(item.logo).target(holder.logo).crossfade(false).build()
        )
        holder.favorite.text = if (isFavorite(item)) "★" else "☆"
        // The progress bar is hidden first and shown again only by bindMovieProgress, so a
        // recycled movie bar never leaks onto another kind of card.
        holder.movieProgress?.visibility = View.GONE
        bindMovieDownload(holder, item)

        if (item.kind == ContentKind.LIVE) {
            val now = System.currentTimeMillis()
            val current = EpgCache.current(item, now)
            val next = EpgCache.next(item, now)
            // Without a current EPG entry the first line falls back to a placeholder, while the
            // second line is simply left empty.
            holder.currentProgram.text = current?.let { "${timeFormat.format(Date(it.start))}  ${it.title}" } ?: UiText.detail(holder.itemView.context, "Keine Information", "No information")
            holder.nextProgram.text = next?.let { "${timeFormat.format(Date(it.start))}  ${it.title}" } ?: ""
        } else {
            holder.currentProgram.text = item.description ?: item.secondaryText ?: ""
            if (item.kind == ContentKind.SERIES) {
                holder.nextProgram.text = UiText.detail(holder.itemView.context, "Serie öffnen", "Open series")
            } else {
                bindMovieProgress(holder, item)
            }
        }
        // Series cards hide both program lines. The premium movie card keeps only the progress or
        // resume line. All other cards show both lines.
        if (item.kind == ContentKind.SERIES) {
            holder.currentProgram.visibility = View.GONE
            holder.nextProgram.visibility = View.GONE
        } else if (item.kind == ContentKind.VOD && holder.itemViewType == VIEW_MOVIE_CARD) {
            holder.currentProgram.visibility = View.GONE
            holder.nextProgram.visibility = View.VISIBLE
        } else {
            holder.currentProgram.visibility = View.VISIBLE
            holder.nextProgram.visibility = View.VISIBLE
        }

        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true
        holder.itemView.setOnClickListener { onOpen(item) }
        // On focus a movie card re-reads its progress and download state, so the focused card
        // reflects the player and the downloads as they are now.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                onFocus(item)
                if (item.kind == ContentKind.VOD) {
                    bindMovieProgress(holder, item)
                    bindMovieDownload(holder, item)
                }
            }
        }
        // Only ACTION_DOWN is handled. Up and down are consumed and passed to onVertical with the
        // position, a direction of -1 or 1 and the repeat count, so the host decides where focus
        // goes on key hold.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                    holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onVertical(it, -1, event.repeatCount) }
                    true
                }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                    holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onVertical(it, 1, event.repeatCount) }
                    true
                }
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> { onLeft(); true }
                // Right moves focus from the card body to the favorite button, keeping horizontal
                // moves inside the row.
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> { holder.favorite.requestFocus(); true }
                else -> false
            }
        }
        holder.favorite.isFocusable = true
        holder.favorite.isFocusableInTouchMode = true
        holder.favorite.isClickable = true
        holder.favorite.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                onFocus(item)
                bindMovieDownload(holder, item)
            }
        }
        // After the host toggles the favorite, the row is rebound so the star is redrawn from
        // isFavorite.
        holder.favorite.setOnClickListener {
            onFavorite(item)
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { notifyItemChanged(it) }
        }
        holder.favorite.setOnKeyListener { _, keyCode, event ->
            if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_UP -> { holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onVertical(it, -1, event.repeatCount) }; true }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> { holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onVertical(it, 1, event.repeatCount) }; true }
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> { holder.itemView.requestFocus(); true }
                // Right goes on to the download button. Layouts without one still consume the key,
                // so focus stays put.
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> { holder.movieDownload?.requestFocus(); true }
                else -> false
            }
        }
        holder.movieDownload?.let { download ->
            download.isFocusable = true
            download.isFocusableInTouchMode = true
            download.isClickable = true
            download.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onFocus(item)
                    bindMovieDownload(holder, item)
                }
            }
            download.setOnClickListener { handleMovieDownload(holder, item) }
            download.setOnKeyListener { _, keyCode, event ->
                if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_UP -> { holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onVertical(it, -1, event.repeatCount) }; true }
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> { holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onVertical(it, 1, event.repeatCount) }; true }
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> { holder.favorite.requestFocus(); true }
                    // Right is consumed on the last button, so focus cannot leave the row to the
                    // right.
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> true
                    else -> false
                }
            }
        }
    }

    // A new store is created on each call to read the saved progress. That value is replaced by
    // live player figures when this movie is the active VOD item and the player reports a positive
    // duration.
    private fun bindMovieProgress(holder: Holder, item: MediaEntry) {
        val progressStore = PlaybackProgressStore(holder.itemView.context)
        var progress = progressStore.get(item)
        val livePlayer = PlaybackSession.currentPlayer()
        val isActive = PlaybackSession.currentItem?.takeIf { it.kind == ContentKind.VOD }?.stableKey() == item.stableKey()
        if (isActive && livePlayer != null && livePlayer.duration > 0L) {
            val duration = livePlayer.duration
            // The position is clamped to [0, duration]. A movie counts as completed when the
            // player has ended or the ratio reaches COMPLETED_RATIO. For example, 90 of 100
            // minutes gives 0.9, which counts only if that ratio is at most 0.9.
            val position = livePlayer.currentPosition.coerceIn(0L, duration)
            val completed = livePlayer.playbackState == Player.STATE_ENDED || position.toDouble() / duration >= PlaybackProgressStore.COMPLETED_RATIO
            progress = PlaybackProgress(position, duration, completed, System.currentTimeMillis())
        }

        // Completed wins over resumable. Otherwise canResume shows the saved position and percent,
        // and with neither set the preview prompt is shown and the bar is hidden.
        if (progress?.completed == true) {
            holder.nextProgram.text = UiText.detail(holder.itemView.context, "✓ Gesehen", "✓ Watched")
            holder.movieProgress?.progress = 100
            holder.movieProgress?.visibility = View.VISIBLE
        } else if (progress?.canResume == true) {
            holder.nextProgram.text = UiText.detail(holder.itemView.context, "▶ Fortsetzen bei %1", "▶ Resume at %1").replace("%1", PlaybackProgressStore.formatPosition(progress.positionMs))
            holder.movieProgress?.progress = progress.percent
            holder.movieProgress?.visibility = View.VISIBLE
        } else {
            holder.nextProgram.text = UiText.detail(holder.itemView.context, "▶ Vorschau starten", "▶ Start preview")
            holder.movieProgress?.visibility = View.GONE
        }
    }

    // Cards without a download button are left untouched. Non-movie cards hide the button. For
    // movies the button's glyph and spoken description are set from the stored download state,
    // with a missing record offering a new download.
    private fun bindMovieDownload(holder: Holder, item: MediaEntry) {
        val button = holder.movieDownload ?: return
        if (item.kind != ContentKind.VOD) {
            button.visibility = View.GONE
            return
        }

        button.visibility = View.VISIBLE
        val download = OfflineDownloadStore(holder.itemView.context).findByMedia(item.sourceId, item.id)
        when (download?.state) {
            null -> {
                button.text = "⬇"
                button.contentDescription = "Film herunterladen"
            }

            OfflineDownloadState.COMPLETED -> {
                button.text = "✓"
                button.contentDescription = "Offline verfügbar"
            }

            OfflineDownloadState.DOWNLOADING -> {
                button.text = "⬇"
                button.contentDescription = "Download läuft: ${download.percent} Prozent"
            }

            OfflineDownloadState.QUEUED -> {
                button.text = "…"
                button.contentDescription = "Download wartet"
            }

            OfflineDownloadState.PAUSED -> {
                button.text = "▶"
                button.contentDescription = "Download fortsetzen"
            }

            OfflineDownloadState.FAILED -> {
                button.text = "↻"
                button.contentDescription = "Download erneut starten"
            }
        }
    }

    // Needs an Activity context to start screens. Without one the click does nothing. Otherwise
    // the row is redrawn so the button reflects the new state.
    private fun handleMovieDownload(holder: Holder, item: MediaEntry) {
        val activity = holder.itemView.context as? Activity ?: return
        downloadMovie(activity, item)
        holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(::notifyItemChanged)
    }

    // Acts on the current download state. With no record it requests notification permission and
    // enqueues the movie. A completed download is played, or the downloads screen opens if no
    // playback intent is available. An active or queued download opens the downloads screen. A
    // paused or failed download is resumed, with a toast shown only on error.
    fun downloadMovie(activity: Activity, item: MediaEntry) {
        if (item.kind != ContentKind.VOD) return
        val context = activity
        val existing = OfflineDownloadStore(context).findByMedia(item.sourceId, item.id)
        when (existing?.state) {
            null -> {
                OfflineDownloadManager.requestNotificationPermissionIfNeeded(activity)
                val result = OfflineDownloadManager.enqueueMovie(context, item)
                if (result.isSuccess) {
                    Toast.makeText(context, UiText.detail(context, "Download wurde gestartet.", "Download started."), Toast.LENGTH_SHORT).show()
                }
                // A failed enqueue shows the exception's message, or a generic text if the
                // exception has none.
                result.exceptionOrNull()?.let { error ->
                    Toast.makeText(context, error.message ?: UiText.detail(context, "Download konnte nicht gestartet werden.", "Download could not be started."), Toast.LENGTH_LONG).show()
                }
            }

            OfflineDownloadState.COMPLETED -> {
                val intent = OfflineDownloadManager.playbackIntent(context, existing)
                if (intent != null) {
                    activity.startActivity(intent)
                } else {
                    activity.startActivity(Intent(context, DownloadsActivity::class.java))
                }
            }

            OfflineDownloadState.DOWNLOADING,
            OfflineDownloadState.QUEUED -> {
                activity.startActivity(Intent(context, DownloadsActivity::class.java))
            }

            OfflineDownloadState.PAUSED,
            OfflineDownloadState.FAILED -> {
                OfflineDownloadManager.requestNotificationPermissionIfNeeded(activity)
                val result = OfflineDownloadManager.resume(context, existing.id)
                result.exceptionOrNull()?.let { error ->
                    Toast.makeText(context, error.message ?: UiText.detail(context, "Download konnte nicht fortgesetzt werden.", "Download could not be resumed."), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // findViewById gives null when the inflated layout lacks an id. The progress bar and download
    // button are therefore nullable, while a layout missing any of the other six ids makes
    // construction throw.
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val logo: ImageView = view.findViewById(R.id.mediaLogo)
        val name: TextView = view.findViewById(R.id.mediaName)
        val group: TextView = view.findViewById(R.id.mediaGroup)
        val currentProgram: TextView = view.findViewById(R.id.programCurrent)
        val nextProgram: TextView = view.findViewById(R.id.programNext)
        val favorite: Button = view.findViewById(R.id.favoriteButton)
        val movieProgress: ProgressBar? = view.findViewById(R.id.movieProgress)
        val movieDownload: Button? = view.findViewById(R.id.movieDownloadButton)
    }

    // Without an Activity context or a stream URL this falls back to onOpen. When the VPN check
    // blocks playback, the session is stopped and nothing more happens.
    fun startMoviePreview(anchor: View, item: MediaEntry) {
        val activity = anchor.context as? Activity ?: return onOpen(item)
        if (item.streamUrl.isNullOrBlank()) {
            onOpen(item)
            return
        }
        if (VpnSupport.blockPlaybackIfNeeded(activity)) { PlaybackSession.stopPlayback(); return }
        onFocus(item)
        // Two checks choose the path. One asks whether the active VOD item has the same key as
        // this movie. The other asks whether the current player has reached STATE_ENDED.
        val sameMovieAlreadyActive = PlaybackSession.currentItem?.takeIf { it.kind == ContentKind.VOD }?.stableKey() == item.stableKey()
        val previewPlayer = activity.findViewById<PlayerView>(R.id.previewPlayer)
        previewPlayer.setKeepContentOnPlayerReset(true)
        val sameMovieEnded = PlaybackSession.currentPlayer()?.playbackState == Player.STATE_ENDED
        // This early return skips the overlay button, the gesture setup, the title texts and the
        // row refresh further down.
        if (sameMovieAlreadyActive && !sameMovieEnded) {
            // The same film is still running: resume it instead of restarting.
            PlaybackSession.resume()
            previewPlayer.showController()
            return
        } else {
            LibraryStore(activity).addRecent(item)
            // An ended run of the same movie is restarted from the beginning. Any other movie is
            // simply played. Both paths record it in recents first.
            PlaybackSession.play(activity, item, forceRestart = sameMovieAlreadyActive && sameMovieEnded)
            PlaybackSession.attach(activity, previewPlayer)
            previewPlayer.useController = true
            previewPlayer.setControllerAutoShow(true)
            previewPlayer.setControllerShowTimeoutMs(2500)
            previewPlayer.isClickable = true
            previewPlayer.contentDescription = "Filmvorschau; einmal tippen für Steuerung, doppeltippen für Vollbild"
            previewPlayer.showController()
        }
        val overlay = previewPlayer.overlayFrameLayout
        // The fullscreen button is found by its tag so repeated previews reuse one button instead
        // of stacking new ones. It is created only when the player has an overlay frame.
        val vodFullscreenButton = overlay?.findViewWithTag<Button>("vod_fullscreen_button") ?: run {
            if (overlay == null) null else Button(activity).apply {
                tag = "vod_fullscreen_button"
                text = "⛶"
                textSize = 18f
                setTextColor(Color.WHITE)
                minWidth = 0
                minimumWidth = 0
                minHeight = 0
                minimumHeight = 0
                setPadding(0, 0, 0, 0)
                setBackgroundResource(R.drawable.rail_button_bg)
                contentDescription = "Film im Vollbild öffnen"
                val density = activity.resources.displayMetrics.density
                // The button is 48 by 42 dp, pinned to the top end with an 8 dp margin on both of
                // those sides. The dp values are converted to pixels through the display density.
                overlay.addView(this, FrameLayout.LayoutParams((48 * density).toInt(), (42 * density).toInt(), Gravity.END or Gravity.TOP).apply {
                    topMargin = (8 * density).toInt()
                    marginEnd = topMargin
                })
            }
        }
        vodFullscreenButton?.visibility = View.VISIBLE
        vodFullscreenButton?.setOnClickListener { VodFullscreenDialog.show(activity, previewPlayer) }
        // The detector claims touches only while the session holds a VOD item, since onDown
        // returns false otherwise and the rest of the gesture is not delivered to it. A single tap
        // shows the controller and a double tap opens fullscreen.
        val previewGestures = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(event: MotionEvent): Boolean = PlaybackSession.currentItem?.kind == ContentKind.VOD
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                if (PlaybackSession.currentItem?.kind != ContentKind.VOD) return false
                previewPlayer.showController()
                return true
            }
            override fun onDoubleTap(event: MotionEvent): Boolean {
                if (PlaybackSession.currentItem?.kind != ContentKind.VOD) return false
                // The VPN check is repeated here because the double tap can come long after the
                // preview started.
                if (VpnSupport.blockPlaybackIfNeeded(activity)) { PlaybackSession.stopPlayback(); return true }
                VodFullscreenDialog.show(activity, previewPlayer)
                return true
            }
        })
        previewPlayer.setOnTouchListener { _, event -> previewGestures.onTouchEvent(event) }
        activity.findViewById<TextView>(R.id.previewTitle)?.text = item.name
        // The optional preview texts use the same subtitle fallback as the cards, ending in a
        // fixed label.
        activity.findViewById<TextView>(R.id.previewSubtitle)?.text = item.secondaryText ?: item.group ?: "Film"
        activity.findViewById<TextView>(R.id.previewDescription)?.text = item.description ?: ""
        // The movie's row is found by stableKey and rebound, so its resume line follows the newly
        // started playback.
        val itemPosition = items.indexOfFirst { it.stableKey() == item.stableKey() }
        if (itemPosition >= 0) notifyItemChanged(itemPosition)
    }

    // View type ids returned by getItemViewType and mapped to layouts in onCreateViewHolder.
    companion object {
        private const val VIEW_DEFAULT = 0
        private const val VIEW_MOVIE = 1
        private const val VIEW_SERIES = 2
        private const val VIEW_MOVIE_CARD = 3
    }
}
