/*
 * Wraps the edit-source callback as a Function0 that only forwards the call.
 */
package com.example.meintv

private class EditSourceAction(
    private val onEditSource: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onEditSource()
    }
}
