/*
 * Returns true for any category whose id is in the hidden set.
 */
package com.example.meintv

internal class HiddenCategoryPredicate(val hidden: Set<String>): (ContentCategory) -> Boolean  {
            override fun invoke(category: ContentCategory): Boolean = category.id in hidden
}
