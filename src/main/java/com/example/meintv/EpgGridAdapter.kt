/*
 * Binds a programme guide grid in which each row is one channel with its logo, name and four
 * buttons covering consecutive 30-minute slots. The slot times come from baseTimeProvider and the
 * programmes from EpgCache on every bind, so a new window or newly loaded data only appears once
 * rows are rebound through submit or refreshChannel. Focus, click and edge key presses on a slot
 * are passed to the constructor callbacks together with the row's channel and the slot's
 * programme, which may be null.
 */
package com.example.meintv

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EpgGridAdapter(private val baseTimeProvider: () -> Long, private val onFocusProgram: (MediaEntry, Program?) -> Unit,
                     private val onTune: (MediaEntry, Program?) -> Unit, private val onShiftTime: (Int) -> Unit,
                     private val isReminded: (MediaEntry, Program) -> Boolean = { _, _ -> false }) : RecyclerView.Adapter<EpgGridAdapter.Holder>() {
    // Rows in display order, replaced as a whole by submit.
    private val channels = mutableListOf<MediaEntry>()
    // Formats a programme's start as a 24-hour time in the device's default time zone.
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    @SuppressLint("NotifyDataSetChanged")
    fun submit(items: List<MediaEntry>) {
        // Every row is rebound, with no diffing against the previous list.
        channels.clear(); channels.addAll(items); notifyDataSetChanged()
    }
    // Rebinds only the row of the given channel, e.g. once its programme data is available.
    fun refreshChannel(item: MediaEntry) {
        // A channel is matched by both id and sourceId; if no row matches, nothing is rebound.
        val index = channels.indexOfFirst { it.id == item.id && it.sourceId == item.sourceId }
        if (index >= 0) notifyItemChanged(index)
    }
    override fun getItemCount(): Int = channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_epg_grid_row, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = channels[position]
        holder.logo.load(item.logo) { crossfade(true) }
        holder.name.text = item.name
        // Read on each bind, so rows bound at different moments can show different windows.
        val windowStart = baseTimeProvider()
        val programs = EpgCache.list(item)
        holder.slots.forEachIndexed { slotIndex, button ->
            val slotTime = windowStart + slotIndex * 30 * 60 * 1000L
            // A programme running at the slot start wins, otherwise the first one starting inside
            // the slot. For a 20:00 slot, 19:45–20:15 matches first; without it, one starting at
            // 20:10 matches. firstOrNull relies on the list's order.
            val program = programs.firstOrNull { it.stop > slotTime && it.start <= slotTime }
                ?: programs.firstOrNull { it.start >= slotTime && it.start < slotTime + 30 * 60 * 1000L }
            // Marked only if the programme has already ended and the channel offers catch-up.
            val recordablePast = program != null && program.stop <= System.currentTimeMillis() && item.catchupAvailable
            val catchupPrefix = if (recordablePast) "\u21ba  " else ""
            val reminderPrefix = if (program != null && isReminded(item, program)) "\u23f0  " else ""
            // An empty list shows the loading text; a non-empty list with no match shows the
            // no-information text.
            button.text = if (program != null) "${reminderPrefix}${catchupPrefix}${timeFormat.format(Date(program.start))}  ${program.title}" else if (programs.isEmpty()) "Lädt…" else "Keine Information"
            button.contentDescription = "${item.name}, ${button.text}"
            // Listeners are set again on every bind so they capture this row's current channel and
            // programme.
            button.setOnFocusChangeListener { _, focused -> if (focused) onFocusProgram(item, program) }
            button.setOnClickListener { onTune(item, program) }
            // Left on the first slot and right on the last slot shift the time window by one
            // block instead of moving focus.
            button.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) false
                else when {
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT && slotIndex == 0 -> { onShiftTime(-1); true }
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && slotIndex == holder.slots.lastIndex -> { onShiftTime(1); true }
                    else -> false
                }
            }
        }
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val logo: ImageView = view.findViewById(R.id.epgChannelLogo)
        val name: TextView = view.findViewById(R.id.epgChannelName)
        /**
         * The order of these ids gives the slot indices 0 to 3 used for slot times and edge
         * shifting.
         */
        val slots: List<Button> = listOf(R.id.epgSlot0, R.id.epgSlot1, R.id.epgSlot2, R.id.epgSlot3).map { view.findViewById<Button>(it) }
    }
}
