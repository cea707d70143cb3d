/*
 * Callback that applies the source's Xtream preferences through the activity.
 */
package com.example.meintv

internal class XtreamPanelApplyAction(
    private val activity: MainActivity,
    private val source: SourceProfile
) : () -> Unit {
    override fun invoke() {
        activity.applyXtreamPreferences(source)
    }
}
