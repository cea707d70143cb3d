/*
 * Keeps an entry when it has no category id or when its category id is not in the hidden set.
 */
package com.example.meintv

internal class HiddenCategoryFilter(private val hidden: Set<String>) : Function1<MediaEntry, Boolean> {

    override fun invoke(item: MediaEntry): Boolean {
        val categoryId = item.categoryId
        return categoryId == null || categoryId !in this.hidden
    }
}
