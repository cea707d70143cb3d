package com.example.meintv

/**
 * Equality includes apply, so choices holding different lambda instances never compare equal.
 */
private data class FilterChoice(
    val key: String,
    val label: String,
    val selected: Boolean,
    val apply: () -> Unit
)
