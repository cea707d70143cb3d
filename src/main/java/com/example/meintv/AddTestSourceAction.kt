/*
 * Wraps the add-test-source callback as a Function0 that only forwards the call.
 */
package com.example.meintv

private class AddTestSourceAction(
    private val onAddTestSource: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onAddTestSource()
    }
}
