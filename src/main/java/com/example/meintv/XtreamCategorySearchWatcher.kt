/*
 * Re-runs the category search on every text change. It hands the input, row buttons, count label,
 * candidates, scroll view and row categories to applyCategorySearch, which does the filtering.
 */
package com.example.meintv

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

internal class XtreamCategorySearchWatcher(
    private val searchInput: EditText,
    private val rows: List<Button>,
    private val resultCount: TextView,
    private val candidates: List<ContentCategory>,
    private val scroll: ScrollView,
    private val rowCategories: List<ContentCategory>
) : TextWatcher {
    /**
     * Only onTextChanged acts; the after and before hooks do nothing.
     */
    override fun afterTextChanged(s: Editable?) = Unit
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The changed text s is ignored here, and applyCategorySearch receives the EditText
        // itself.
        applyCategorySearch(searchInput, rows, resultCount, candidates, scroll, rowCategories)
    }
}
