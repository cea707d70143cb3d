package com.example.meintv

internal class ChildSafeFilter(
    private val activeProfile: UserProfile,
) : (MediaEntry) -> Boolean {
    override fun invoke(item: MediaEntry): Boolean {
        // Non-child profiles see every item, so the keyword and age checks run only for child
        // profiles.
        if (!activeProfile.isChild) return true
        // Block items whose group, name or secondary text contains an adult keyword.
        val blocked = listOfNotNull(item.group, item.name, item.secondaryText)
            .any { value -> listOf("ADULT", "XXX", "EROTIK", "EROTIC", "PORN", "PLAYBOY").any { term -> value.uppercase().contains(term) } }
        // Highest explicit age rating found in the item's group, name or secondary text.
        val maxRating = listOfNotNull(item.group, item.name, item.secondaryText)
            .mapNotNull { value -> XtreamCategoryClassifier.explicitAgeRating(value) }
            .maxOrNull()
        // Only block by age when a rating is present and above the profile's limit.
        val tooYoung = maxRating != null && maxRating > activeProfile.maxAge
        // An item passes only with no adult keyword and no age rating above maxAge.
        return !(blocked || tooYoung)
    }
}
