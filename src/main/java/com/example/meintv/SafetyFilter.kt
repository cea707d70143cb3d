/*
 * Passes an entry only when both its group, with null treated as empty, and its name pass the
 * safety preferences.
 */
package com.example.meintv

internal class SafetyFilter(private val preferences: XtreamContentPreferences) : Function1<MediaEntry, Boolean> {

    override fun invoke(item: MediaEntry): Boolean {
        return XtreamCategoryClassifier.passesSafetyFilters(item.group ?: "", this.preferences) &&
            XtreamCategoryClassifier.passesSafetyFilters(item.name, this.preferences)
    }
}
