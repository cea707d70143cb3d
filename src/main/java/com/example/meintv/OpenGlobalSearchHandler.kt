/*
 * Callable wrapper that passes each MediaEntry to MainActivity.openGlobalSearchResult.
 */
package com.example.meintv

internal class OpenGlobalSearchHandler(private val activity: MainActivity) : (MediaEntry) -> Unit {
    override fun invoke(item: MediaEntry) = activity.openGlobalSearchResult(item)
}
