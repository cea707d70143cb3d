/*
 * Runs when a search hit is chosen. It saves the query, filter, scroll position and source id on
 * GlobalSearchDialog so the search can be restored later, then closes the dialog and passes the
 * hit's target to onOpen.
 */
package com.example.meintv

import android.app.Dialog
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import kotlin.jvm.internal.Ref

internal class SearchHitOpenHandler(
    private val input: EditText,
    private val activity: AppCompatActivity,
    private val selectedFilter: Ref.ObjectRef<GlobalSearchDialog.SearchFilter>,
    private val layoutManager: LinearLayoutManager,
    private val source: SourceProfile,
    private val dialog: Dialog,
    private val onOpen: (MediaEntry) -> Unit,
) : (GlobalSearchDialog.SearchHit) -> Unit {
    override fun invoke(hit: GlobalSearchDialog.SearchHit) {
        val query = input.text?.toString().orEmpty().trim()
        // A trimmed query such as "a" is too short and is not added to history.
        if (query.length >= 2) GlobalSearchDialog.addHistory(
            activity,
            query,
        )
        GlobalSearchDialog.lastQuery = query
        GlobalSearchDialog.lastFilter = selectedFilter.element
        // findFirstVisibleItemPosition gives -1 when no item is visible, so the value is raised to
        // 0.
        GlobalSearchDialog.lastScrollPosition =
            layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
        GlobalSearchDialog.pendingRestoreSourceId = source.id
        dialog.dismiss()
        onOpen(hit.target)
    }
}
