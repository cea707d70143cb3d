/*
 * Builds a dialog holding a label and a seek bar whose progress runs from 0 to 2000; subtracting
 * RANGE turns that into an offset from -1000 to +1000 ms. Each progress change relabels at once
 * and re-posts one delayed preview on the seek bar, so only a value that has rested for 400 ms
 * reaches onPreview. OK drops any pending preview and hands the offset to onSelected. Cancel drops
 * it too and calls onCancel, which gets no value.
 */
package com.example.meintv

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Picks an audio offset within the ±1000 ms that AppSettings keeps: negative plays the sound
 * earlier, positive later. onPreview hears a value while it is chosen, onCancel undoes that.
 */
object AudioSyncDialog {
    /**
     * Largest offset either way; the seek bar spans twice this so that 0 ms sits in the middle.
     */
    private const val RANGE = 1000
    /**
     * Each key press moves the progress by 10, which is 10 ms of offset.
     */
    private const val STEP = 10
    private const val PREVIEW_DELAY_MS = 400L

    fun show(
        activity: AppCompatActivity,
        initialOffsetMs: Int,
        onPreview: (Int) -> Unit = {},
        onCancel: () -> Unit = {},
        onSelected: (Int) -> Unit
    ) {
        val density = activity.resources.displayMetrics.density
        val label = TextView(activity).apply {
            textSize = 18f
            setPadding(0, 0, 0, (12 * density).toInt())
        }
        val seekBar = SeekBar(activity).apply {
            max = 2 * RANGE
            keyProgressIncrement = STEP
            // The start value is clamped before the shift: -1500 becomes -1000 (progress 0), and
            // 250 becomes progress 1250.
            progress = initialOffsetMs.coerceIn(-RANGE, RANGE) + RANGE
        }
        // Reverses the shift in the line above: progress 1250 gives +250 ms, and progress 0 gives
        // -1000 ms.
        fun offset() = seekBar.progress - RANGE
        fun updateLabel() {
            val ms = offset()
            label.text = when {
                // A negative offset is shown as its absolute value in the "earlier" text, so -120
                // is shown as 120. The number replaces %d by plain text substitution.
                ms < 0 -> UiText.detail(activity, "%d ms früher", "%d ms earlier").replace("%d", (-ms).toString())
                ms > 0 -> UiText.detail(activity, "+%d ms später", "+%d ms later").replace("%d", ms.toString())
                else -> UiText.detail(activity, "0 ms · synchron", "0 ms · in sync")
            }
        }
        // A preview rebuilds playback, so it waits until the value has rested for a moment.
        val preview = Runnable { onPreview(offset()) }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                updateLabel()
                // Dropping the pending preview first restarts the wait, so dragging across many
                // values triggers a single preview after the last change.
                bar.removeCallbacks(preview)
                bar.postDelayed(preview, PREVIEW_DELAY_MS)
            }
            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = Unit
        })
        // The start progress was set before the listener existed, so no callback ran for it; this
        // shows the label for that value.
        updateLabel()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (22 * density).toInt()
            setPadding(padding, padding / 2, padding, 0)
            addView(label)
            addView(seekBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        AlertDialog.Builder(activity)
            .setTitle("Audio-Sync")
            .setView(content)
            .setPositiveButton("OK") { _, _ ->
                seekBar.removeCallbacks(preview)
                // The pending preview is removed on the line above, so a late preview cannot fire
                // after the choice has been handed over.
                onSelected(offset())
            }
            .setNegativeButton(UiText.detail(activity, "Abbrechen", "Cancel")) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener {
                // The Cancel button routes through dialog.cancel(), so this listener also covers
                // other ways of cancelling. Removing the preview first stops a late preview from
                // overriding what onCancel restores.
                seekBar.removeCallbacks(preview)
                onCancel()
            }
            .show()
        // With focus on the seek bar, key presses change the value at once, without first moving
        // focus to it.
        seekBar.requestFocus()
    }
}
