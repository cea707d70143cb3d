/*
 * Wraps the add-source callback as a Function0 that only forwards the call.
 */
package com.example.meintv

private class AddSourceRowAction(
    private val onAddSource: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onAddSource()
    }
}
