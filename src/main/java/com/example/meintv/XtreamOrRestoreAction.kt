/*
 * Runs the Xtream settings when the current source is Xtream. A null or non-Xtream source restores
 * hidden categories instead.
 */
package com.example.meintv

private class XtreamOrRestoreAction(
    private val current: SourceProfile?,
    private val onXtreamSettings: () -> Unit,
    private val onRestoreHiddenCategories: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (current?.isXtream == true) onXtreamSettings() else onRestoreHiddenCategories()
    }
}
