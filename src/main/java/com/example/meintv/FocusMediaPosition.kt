package com.example.meintv

import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.delay

internal suspend fun MainActivity.focusMediaPosition(immediate: Boolean, position: Int) {
    if (!immediate) delay(10) // Kurz warten, damit das Layout nachziehen kann.
    mediaList.layoutManager?.let { layoutManager ->
        val linear = layoutManager as? LinearLayoutManager
        // Offset is 32% of the list height; a 1000 px list puts the item 320 px below the top.
        if (linear != null) linear.scrollToPositionWithOffset(position, (mediaList.height * 0.32f).toInt())
        else mediaList.scrollToPosition(position)
    } ?: mediaList.scrollToPosition(position)
    // Off TV only scrolling happens; explicit item focus is requested just on TV.
    if (!isTvDevice) return
    // Auf TV den ViewHolder suchen und fokussieren.
    delay(if (immediate) 0L else 18L)
    var holder = mediaList.findViewHolderForAdapterPosition(position)
    if (holder == null) {
        // Noch kein ViewHolder: erneut scrollen und kurz warten.
        mediaList.scrollToPosition(position)
        delay(35)
        holder = mediaList.findViewHolderForAdapterPosition(position)
    }
    if (holder == null) return
    // The pending position is cleared only once focus actually lands on the item.
    if (holder.itemView.requestFocus()) {
        pendingMediaFocusPosition = -1
    }
}
