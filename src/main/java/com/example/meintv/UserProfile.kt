/*
 * Describes one app profile with age limits and an optional PIN, and derives the letters shown
 * when no avatar is set.
 */
package com.example.meintv

data class UserProfile(
    val id: String,
    val name: String,
    val createdAtMs: Long,
    val avatar: String = "",
    val isChild: Boolean = false,
    val maxAge: Int = 18,
    val pinHash: String? = null
) {
    val hasPin: Boolean
        get() = !pinHash.isNullOrBlank()

    val initials: String
        get() {
            val parts = name.trim()
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() }

            // Whitespace runs are collapsed first, so "  max   mustermann " gives "MM", a single
            // word such as "lena" gives "L", and a blank name gives "?".
            return when {
                parts.isEmpty() -> "?"
                parts.size == 1 -> parts.first().take(1).uppercase()
                else -> (parts.first().take(1) + parts.last().take(1)).uppercase()
            }
        }
}
