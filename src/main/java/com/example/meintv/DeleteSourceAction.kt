/*
 * Wraps the delete-source callback as a Function0 that only forwards the call.
 */
package com.example.meintv

private class DeleteSourceAction(
    private val onDeleteSource: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onDeleteSource()
    }
}
