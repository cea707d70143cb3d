/*
 * Wraps the settings callback as a () -> Unit object that forwards each invocation unchanged.
 */
package com.example.meintv

internal class OpenSettingsAction(
    private val onOpenSettings: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenSettings()
    }
}
