/*
 * Packages the sources, the current source, the Xtream account text, the hidden-category flag and
 * every settings callback into a parameterless function. Invoking it opens SettingsEntryDialog
 * directly on its APP page. All values are captured at construction, and every invocation passes
 * those same references.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity

/**
 * Implements () -> Unit, so an instance can be handed to anything that expects a plain click or
 * menu callback.
 */
internal class AppPageAction(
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
     * Each call shows the dialog afresh with identical arguments. Only the trailing Page argument
     * distinguishes this action from the sibling page actions.
     */
    override fun invoke() {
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
            SettingsEntryDialog.Page.APP
        )
    }
}
