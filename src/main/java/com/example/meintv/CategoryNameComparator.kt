/*
 * Orders ContentCategory values by name, ignoring case.
 */
package com.example.meintv

private class CategoryNameComparator : Comparator<Any> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // Lowercasing puts "news" before "Sports"; a plain comparison would put it after.
        val name1 = (o1 as ContentCategory).name.lowercase()
        val name2 = (o2 as ContentCategory).name.lowercase()
        return compareValues(name1, name2)
    }
}
