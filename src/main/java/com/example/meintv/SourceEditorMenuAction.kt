/*
 * Opens the source editor for the current source, and does nothing when it is null.
 */
package com.example.meintv

internal class SourceEditorMenuAction(
    private val current: SourceProfile?,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        current?.let { activity.showSourceEditor(it) }
    }
}
