/*
 * Shows a list of Program entries as rows with a time range, a title and an optional description.
 * submit replaces the whole list and redraws every row. onCreateViewHolder inflates item_program,
 * Holder looks up its three text views once per row, and onBindViewHolder fills them from the
 * list.
 */
package com.example.meintv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProgramAdapter : RecyclerView.Adapter<ProgramAdapter.Holder>() {
    private val items = mutableListOf<Program>()
    /**
     * Uses the device locale, so a start time prints as a short weekday name plus 24-hour time. It
     * is only used while binding rows.
     */
    private val time = SimpleDateFormat("EEE HH:mm", Locale.getDefault())

    /**
     * The values are copied into the adapter's own list, so later changes to the caller's list are
     * not shown until submit is called again.
     */
    fun submit(values: List<Program>) {
        items.clear()
        items.addAll(values)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_program, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // The stop time gets its own formatter with no weekday, giving text such as "Mon 20:15 –
        // 21:00".
        holder.timeText.text = "${time.format(Date(item.start))} – ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(item.stop))}"
        holder.title.text = item.title
        holder.desc.text = item.description
        // GONE rather than INVISIBLE, so a blank description takes up no space in the row.
        holder.desc.isGone = item.description.isBlank()
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val timeText: TextView = view.findViewById(R.id.programTime)
        val title: TextView = view.findViewById(R.id.programTitle)
        val desc: TextView = view.findViewById(R.id.programDescription)
    }
}
