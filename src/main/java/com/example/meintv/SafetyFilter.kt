package com.example.meintv

internal class SafetyFilter(private val preferences: XtreamContentPreferences) : Function1<MediaEntry, Boolean> {

    override fun invoke(item: MediaEntry): Boolean {
        val groupName: String
        val isSafeGroup: Boolean
        var isSafe: Boolean
        // Both the group and the entry name must pass, and a missing group is checked as an empty
        // string.
        groupName = item.group ?: ""
        isSafeGroup = XtreamCategoryClassifier.passesSafetyFilters(groupName, this.preferences)
        if (isSafeGroup) {
            isSafe = XtreamCategoryClassifier.passesSafetyFilters(item.name, this.preferences)
        } else {
            isSafe = false
        }
        return isSafe
    }
}
