/*
 * Forwards each global-search result entry it receives to the activity for opening.
 */
package com.example.meintv

private class GlobalSearchCardHandler(
    private val activity: MainActivity
) : (MediaEntry) -> Unit {
    override fun invoke(item: MediaEntry) {
        activity.openGlobalSearchResult(item)
    }
}
