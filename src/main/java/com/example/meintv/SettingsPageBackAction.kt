/*
 * Acts as the Back handler of a settings page. On the HOME page it dismisses the given dialog. On
 * any other page it reopens SettingsEntryDialog at HOME, using the same captured sources, flags
 * and callbacks. The dialog reference is used only in the HOME case.
 */
package com.example.meintv

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity

internal class SettingsPageBackAction(
    private val page: SettingsEntryDialog.Page,
    private val dialog: Dialog,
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
    private val onCheckUpdate: () -> Unit
) : () -> Unit {
    /**
     * Sub-pages never call dismiss on this dialog here; they only request the HOME page. For
     * example, Back on CONTENT_SOURCES leads to HOME, and a second Back there closes the dialog.
     */
    override fun invoke() {
        // HOME is the top level, so Back on it leaves the settings entirely instead of navigating.
        if (page == SettingsEntryDialog.Page.HOME) {
            dialog.dismiss()
        } else {
            SettingsEntryDialog.show(
                activity,
                sources,
                current,
                xtreamAccountValue,
                hasHiddenCategories,
                onSelectSource,
                onXtreamSettings,
                onAddSource,
                onAddTestSource,
                onEditSource,
                onDeleteSource,
                onRestoreHiddenCategories,
                onOpenSettings,
                onOpenAdvanced,
                onCheckUpdate,
                SettingsEntryDialog.Page.HOME
            )
        }
    }
}
