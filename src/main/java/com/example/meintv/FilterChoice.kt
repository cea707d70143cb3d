/*
 * Describes one selectable filter option and the callback that applies it.
 */
package com.example.meintv

internal data class FilterChoice(
    val key: String,
    val label: String,
    val selected: Boolean,
    val apply: () -> Unit
)
