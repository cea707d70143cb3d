/*
 * Builds and shows a detail dialog for one media entry, filling cover, badge, title, meta line and
 * description from the entry with fallbacks for blank values, then wiring the play, favorite and
 * close buttons. The favorite label is never flipped locally: it is re-read from favoriteProvider
 * after each onToggleFavorite call, so the caller's state decides what is shown. Play dismisses
 * the dialog before handing control to onPlay.
 */
package com.example.meintv

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import coil.load

object MovieDetailDialog {
    fun show(
        context: Context,
        item: MediaEntry,
        favoriteProvider: () -> Boolean,
        onToggleFavorite: () -> Unit,
        onPlay: () -> Unit
    ) {
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_movie_detail, null, false)
        val cover = root.findViewById<ImageView>(R.id.movieDetailCover)
        val badge = root.findViewById<TextView>(R.id.movieDetailBadge)
        val title = root.findViewById<TextView>(R.id.movieDetailTitle)
        val meta = root.findViewById<TextView>(R.id.movieDetailMeta)
        val description = root.findViewById<TextView>(R.id.movieDetailDescription)
        val playButton = root.findViewById<Button>(R.id.movieDetailPlay)
        val favoriteButton = root.findViewById<Button>(R.id.movieDetailFavorite)
        val closeButton = root.findViewById<Button>(R.id.movieDetailClose)

        cover.load(item.logo) {
            crossfade(false)
        }
        // A null or blank group gives "FILM"; otherwise the group is upper-cased, so "action"
        // becomes "ACTION".
        badge.text = item.group?.takeIf { it.isNotBlank() }?.uppercase() ?: "FILM"
        title.text = item.name
        // Takes the first non-blank of secondaryText and group, and falls back to "Film" when both
        // are null or blank.
        meta.text = item.secondaryText?.takeIf { it.isNotBlank() }
            ?: item.group?.takeIf { it.isNotBlank() }
            ?: "Film"
        // A description that only repeats the title, ignoring case, counts as missing, so "Matrix"
        // for an entry named "MATRIX" shows the fallback text.
        description.text = item.description
            ?.takeIf { it.isNotBlank() && !it.equals(item.name, ignoreCase = true) }
            ?: "Keine weitere Beschreibung verfügbar."

        val dialog = AlertDialog.Builder(context)
            .setView(root)
            .create()

        // Asks favoriteProvider each time, so the label matches whatever state onToggleFavorite
        // actually produced.
        fun updateFavoriteLabel() {
            val favorite = favoriteProvider()
            favoriteButton.text = if (favorite) "★ Favorit" else "☆ Favorit"
        }

        updateFavoriteLabel()
        playButton.setOnClickListener {
            // The dialog is closed first, so anything onPlay opens is not left underneath this
            // dialog.
            dialog.dismiss()
            onPlay()
        }
        favoriteButton.setOnClickListener {
            onToggleFavorite()
            updateFavoriteLabel()
        }
        closeButton.setOnClickListener { dialog.dismiss() }

        // Window size and focus are set once the dialog is shown, with the play button focused
        // first.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            playButton.requestFocus()
        }
        dialog.show()
        // The transparent background is set again after show() returns, and the decor view's own
        // background colour is cleared as well.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            decorView.setBackgroundColor(Color.TRANSPARENT)
        }
    }
}
