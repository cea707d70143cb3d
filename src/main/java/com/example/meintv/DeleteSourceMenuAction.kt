/*
 * Asks the activity to confirm deleting the current source, and does nothing when it is null.
 */
package com.example.meintv

internal class DeleteSourceMenuAction(
    private val current: SourceProfile?,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        current?.let { activity.confirmDeleteSource(it) }
    }
}
