/*
 * Wraps the Xtream settings callback as a Function0 that only forwards the call.
 */
package com.example.meintv

private class XtreamSettingsEntryAction(
    private val onXtreamSettings: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onXtreamSettings()
    }
}
