/*
 * Holds one immutable country option.
 */
package com.example.meintv

data class XtreamCountryOption(
    val key: String,
    val label: String,
    val flag: String
) {
    /**
     * Blank flag gives just the label; otherwise flag, two spaces, then label.
     */
    val displayName: String
        get() = if (flag.isBlank()) label else "$flag  $label"
}
