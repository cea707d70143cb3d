/*
 * Opens Xtream account settings only for a current source that is Xtream. A null or non-Xtream
 * source does nothing.
 */
package com.example.meintv

internal class XtreamSettingsMenuAction(
    private val current: SourceProfile?,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        current?.takeIf { it.isXtream }
            ?.let { activity.showXtreamAccountSettings(it) }
    }
}
