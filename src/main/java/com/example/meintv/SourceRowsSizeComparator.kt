/*
 * Orders map entries by the size of their lists, longest first.
 */
package com.example.meintv

private fun compareSourceRowsSizeDescending() = Comparator<Map.Entry<*, List<*>>> { left, right ->
    compareValues(right.value.size, left.value.size)
}
