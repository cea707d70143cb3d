/*
 * Wraps the advanced-screen callback as a () -> Unit object that forwards each call.
 */
package com.example.meintv

internal class OpenAdvancedAction(
    private val onOpenAdvanced: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenAdvanced()
    }
}
