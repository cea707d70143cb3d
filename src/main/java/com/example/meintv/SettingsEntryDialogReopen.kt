/*
 * Reopens the settings entry dialog on a given page. It passes on the same sources, current
 * source, account text, hidden-category flag and every callback it was built with. A later action
 * can therefore bring the user back to the same dialog state without rebuilding these arguments.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

private class SettingsEntryDialogReopen(
    private val activity: AppCompatActivity,
    private val sources: List<SourceProfile>,
    private val current: SourceProfile?,
    private val xtreamAccountValue: String,
    private val hasHiddenCategories: Boolean,
    private val onSelectSource: (SourceProfile) -> Unit,
    private val onXtreamSettings: () -> Unit,
    private val onAddSource: () -> Unit,
    private val onAddTestSource: () -> Unit,
    private val onEditSource: () -> Unit,
    private val onDeleteSource: () -> Unit,
    private val onRestoreHiddenCategories: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onOpenAdvanced: () -> Unit,
    private val onCheckUpdate: () -> Unit,
    private val page: SettingsEntryDialog.Page
) : Function0<Unit> {
    override fun invoke() {
        // The final true is positional after named arguments. Kotlin allows this only because
        // every named argument before it sits in its own parameter position. Its meaning is
        // defined by SettingsEntryDialog.show.
        SettingsEntryDialog.show(
            activity = activity,
            sources = sources,
            current = current,
            xtreamAccountValue = xtreamAccountValue,
            hasHiddenCategories = hasHiddenCategories,
            onSelectSource = onSelectSource,
            onXtreamSettings = onXtreamSettings,
            onAddSource = onAddSource,
            onAddTestSource = onAddTestSource,
            onEditSource = onEditSource,
            onDeleteSource = onDeleteSource,
            onRestoreHiddenCategories = onRestoreHiddenCategories,
            onOpenSettings = onOpenSettings,
            onOpenAdvanced = onOpenAdvanced,
            onCheckUpdate = onCheckUpdate,
            page = page,
            true
        )
    }
}
